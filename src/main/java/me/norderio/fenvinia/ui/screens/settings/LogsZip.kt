/*
 * Builds a diagnostics zip in the app's cache and returns a content Uri for sharing, wrapped in a
 * Result so that any thrown error becomes a failure instead of propagating. createLogsZip first
 * prunes older exports. It then writes a README, a device and settings summary read from the
 * SettingsViewModel state, logcat output obtained from the model, and the download database files
 * when they exist. Both file streams are wrapped by Sentry's instrumentation factories. The
 * returned Uri comes from FileProvider under the "<package>.fileprovider" authority, so that
 * provider must be declared and must map this cache subdirectory.
 */
package me.norderio.fenvinia.ui.screens.settings

import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Process
import androidx.core.content.FileProvider
import androidx.core.content.pm.PackageInfoCompat
import io.sentry.instrumentation.file.SentryFileInputStream
import io.sentry.instrumentation.file.SentryFileOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.text.Charsets

suspend fun createLogsZip(context: Context, model: SettingsViewModel): Result<Uri> {
    return runCatching {
        // The timestamp names the zip and is repeated inside README and system_info; with
        // one-second resolution, two exports in the same second reuse the name and the second
        // overwrites the first.
        val timestamp = SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.getDefault()).format(Date())
        val exportDir = File(context.cacheDir, "logs_export")
        exportDir.mkdirs()
        // Remove all but the ten most recent earlier exports; failures are ignored.
        runCatching {
            // Pruning runs before the new zip is written, so up to eleven zips can exist
            // afterwards; for example, with 13 old zips sorted newest first, drop(10) leaves the 3
            // oldest to delete.
            exportDir.listFiles { f -> f.isFile && f.name.endsWith(".zip", ignoreCase = true) }
                ?.sortedByDescending { it.lastModified() }
                ?.drop(10)
                ?.forEach { it.delete() }
        }

        val rawZipFile = File(exportDir, "fenvinia_logs_$timestamp.zip")
        val zipFileOutputStream =
            SentryFileOutputStream.Factory.create(FileOutputStream(rawZipFile), rawZipFile)
        // Closing the zip in use writes the central directory and closes the Sentry-wrapped file
        // stream, so the archive is complete before the Uri is produced below.
        ZipOutputStream(zipFileOutputStream).use { zip ->
            fun putText(name: String, text: String) {
                zip.putNextEntry(ZipEntry(name))
                zip.write(text.toByteArray(Charsets.UTF_8))
                zip.closeEntry()
            }

            putText(
                "README.txt",
                buildString {
                    appendLine("Fenvinia diagnostics package")
                    appendLine("Timestamp: $timestamp")
                    appendLine()
                    appendLine("Содержимое:")
                    appendLine("- system_info.txt: информация об устройстве/версии/настройках")
                    appendLine("- logcat.txt: логи приложения (если доступны, иначе причины ошибки)")
                    appendLine("- databases/: база загрузок (если доступна)")
                    appendLine()
                    appendLine("Важно: отправляйте архив только тем, кому доверяете.")
                    appendLine()
                    appendLine("logcat.txt может быть пустым или содержать ошибки из-за ограничений Android (особенно начиная с Android 10) или отсутствия прав. Для получения логов используйте debug-сборку или adb.")
                },
            )

            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            val appVersion = packageInfo.versionName ?: "unknown"
            // PackageInfoCompat returns the long version code on any API level, avoiding the
            // deprecated int field.
            val versionCode = PackageInfoCompat.getLongVersionCode(packageInfo)
            putText(
                "system_info.txt",
                buildString {
                    appendLine("=== System Information ===")
                    appendLine("Package: ${context.packageName}")
                    appendLine("App Version: $appVersion")
                    appendLine("Version Code: $versionCode")
                    appendLine("Android Version: ${Build.VERSION.RELEASE}")
                    appendLine("SDK: ${Build.VERSION.SDK_INT}")
                    appendLine("Device: ${Build.MANUFACTURER} ${Build.MODEL}")
                    appendLine("Board: ${Build.BOARD}")
                    appendLine("Timestamp: $timestamp")
                    appendLine()
                    appendLine("=== Settings (current) ===")
                    appendLine("Playback Speed: ${model._uiState.value.playbackSpeed}")
                    appendLine("Default Quality: ${model._uiState.value.defaultQuality}")
                    appendLine("Auto Play: ${model._uiState.value.autoPlay}")
                    appendLine("Auto Play Next: ${model._uiState.value.autoPlayNext}")
                    appendLine("Auto Play Next Delay: ${model._uiState.value.autoPlayNextDelay}")
                    appendLine("Seek Interval: ${model._uiState.value.seekInterval}")
                    appendLine("Swipe Gestures Enabled: ${model._uiState.value.swipeGesturesEnabled}")
                    appendLine("Download Path: ${model._uiState.value.downloadPath}")
                    appendLine("Download Only WiFi: ${model._uiState.value.downloadOnlyWifi}")
                    appendLine("Theme Mode: ${model._uiState.value.themeMode}")
                    appendLine("Notifications Enabled: ${model._uiState.value.notificationsEnabled}")
                    appendLine("Analytics Disabled: ${model._uiState.value.analyticsDisabled}")
                },
            )

            // A null result is replaced by an explanatory message, so logcat.txt is written even
            // when no output was collected.
            val logcatOutput = model.collectLogcat(Process.myPid())
            putText(
                "logcat.txt",
                logcatOutput
                    ?: "logcat недоступен (ограничения Android или ошибка выполнения команды).",
            )

            // The -wal and -shm sidecars are copied along with the main file because, in SQLite
            // WAL mode, recent writes may exist only in the -wal file; any file that is absent is
            // skipped.
            val dbFile = context.getDatabasePath("download_database")
            val walFile = File(dbFile.parentFile, "download_database-wal")
            val shmFile = File(dbFile.parentFile, "download_database-shm")
            listOf(dbFile, walFile, shmFile)
                .filter { it.exists() && it.isFile }
                .forEach { file ->
                    zip.putNextEntry(ZipEntry("databases/${file.name}"))
                    // Each input stream is closed after copying, while the zip stays open for the
                    // next entry.
                    SentryFileInputStream.Factory.create(FileInputStream(file), file).use { input ->
                        input.copyTo(zip)
                    }
                    zip.closeEntry()
                }
        }

        // This throws if the provider's path configuration does not cover logs_export; runCatching
        // then turns that into a failed Result.
        FileProvider.getUriForFile(
            context,
            "${context.packageName}.fileprovider",
            rawZipFile,
        )
    }
}
