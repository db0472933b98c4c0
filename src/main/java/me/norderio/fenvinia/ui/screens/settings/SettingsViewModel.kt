/*
 * Backs the settings screen by mirroring stored app preferences into one observable UI state and
 * sending user changes back to storage. At construction it starts one collector per preference
 * flow. Each collector copies the current SettingsUiState and replaces a single field, so the
 * screen reads everything from uiState. Most setters only write to AppPreferences and wait for the
 * matching flow to push the value back; the analytics and folder-selection setters also write the
 * state directly. Dialog flags in the same state drive the download-folder flow, and the class
 * also builds a shareable logcat archive and compares the installed build code with a remote OTA
 * record.
 */
package me.norderio.fenvinia.ui.screens.settings

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Process
import android.provider.Settings
import android.util.Log
import androidx.core.content.FileProvider
import androidx.core.content.pm.PackageInfoCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import io.sentry.android.core.SentryLogcatAdapter
import java.io.File
import java.net.URL
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json
import me.norderio.fenvinia.data.preferences.AppPreferences

/**
 * ViewModel для настроек приложения
 */
class SettingsViewModel(application: Application) : AndroidViewModel(application) {
    
    companion object {
        /**
         * Log tag for messages sent through SentryLogcatAdapter; the debug logs in the setters
         * below use the same text as a literal.
         */
        private const val TAG = "SettingsViewModel"
        /**
         * Endpoint returning the JSON that checkForUpdates decodes into OtaLatestResponse.
         */
        private const val OTA_LATEST_URL = "https://ota.updates.example/ota/latest"
    }
    
    /**
     * Shared instance obtained through getInstance with the application, so it is not tied to this
     * ViewModel; every setter and every collector goes through it.
     */
    private val preferences = AppPreferences.getInstance(application)
    
    /**
     * Mutable source of the screen state. It is internal rather than private, so other code in the
     * module can read or replace it, while the UI gets the read-only uiState view.
     */
    internal val _uiState = MutableStateFlow(SettingsUiState())
    val uiState: StateFlow<SettingsUiState> = _uiState.asStateFlow()
    
    init {
        // Runs in init so the collectors are active before the screen first reads uiState; until
        // each flow emits, its field keeps the SettingsUiState default.
        loadSettings()
    }
    
    /**
     * Each launch collects one flow for the whole viewModelScope lifetime, so each needs its own
     * coroutine; a single coroutine would stay in the first collect and never reach the rest.
     * Every update reads _uiState.value and writes back a copy. Because the updates run one after
     * another on viewModelScope's main dispatcher, a field set by one collector is kept by the
     * next collector's copy.
     */
    private fun loadSettings() {
        // Загружаем настройки из AppPreferences
        viewModelScope.launch {
            preferences.playbackSpeed.collect { speed ->
                _uiState.value = _uiState.value.copy(playbackSpeed = speed)
            }
        }

        viewModelScope.launch {
            preferences.defaultQuality.collect { quality ->
                _uiState.value = _uiState.value.copy(defaultQuality = quality)
            }
        }
        
        viewModelScope.launch {
            preferences.autoPlay.collect { autoPlay ->
                _uiState.value = _uiState.value.copy(autoPlay = autoPlay)
            }
        }

        viewModelScope.launch {
            // The stored API key is copied into UI state like any other field, so whatever renders
            // uiState can read it.
            preferences.yandexGptApiKey.collect { yandexGptApiKey ->
                _uiState.value = _uiState.value.copy(yandexGptApiKey = yandexGptApiKey)
            }
        }

        viewModelScope.launch {
            preferences.autoPlayNext.collect { autoNext ->
                _uiState.value = _uiState.value.copy(autoPlayNext = autoNext)
            }
        }
        
        viewModelScope.launch {
            preferences.autoPlayNextDelay.collect { delay ->
                _uiState.value = _uiState.value.copy(autoPlayNextDelay = delay)
            }
        }
        
        viewModelScope.launch {
            preferences.seekInterval.collect { interval ->
                _uiState.value = _uiState.value.copy(seekInterval = interval)
            }
        }
        
        viewModelScope.launch {
            preferences.swipeGesturesEnabled.collect { enabled ->
                _uiState.value = _uiState.value.copy(swipeGesturesEnabled = enabled)
            }
        }

        viewModelScope.launch {
            preferences.sponsorBlockEnabled.collect { enabled ->
                _uiState.value = _uiState.value.copy(sponsorBlockEnabled = enabled)
            }
        }
        
        viewModelScope.launch {
            preferences.downloadPath.collect { path ->
                _uiState.value = _uiState.value.copy(downloadPath = path)
            }
        }
        
        viewModelScope.launch {
            preferences.downloadOnlyWifi.collect { onlyWifi ->
                _uiState.value = _uiState.value.copy(downloadOnlyWifi = onlyWifi)
            }
        }
        
        viewModelScope.launch {
            preferences.useExternalPlayer.collect { useExternal ->
                _uiState.value = _uiState.value.copy(useExternalPlayer = useExternal)
            }
        }
        
        viewModelScope.launch {
            preferences.themeMode.collect { mode ->
                _uiState.value = _uiState.value.copy(themeMode = mode)
            }
        }
        
        viewModelScope.launch {
            preferences.notificationsEnabled.collect { enabled ->
                _uiState.value = _uiState.value.copy(notificationsEnabled = enabled)
            }
        }

        viewModelScope.launch {
            preferences.analyticsDisabled.collect { disabled ->
                _uiState.value = _uiState.value.copy(analyticsDisabled = disabled)
            }
        }

        // Загружаем настройки прокси
        viewModelScope.launch {
            preferences.proxyType.collect { proxyType ->
                _uiState.value = _uiState.value.copy(proxyType = proxyType)
            }
        }
        
        viewModelScope.launch {
            preferences.customProxyHost.collect { host ->
                _uiState.value = _uiState.value.copy(customProxyHost = host)
            }
        }
        
        viewModelScope.launch {
            preferences.customProxyPort.collect { port ->
                _uiState.value = _uiState.value.copy(customProxyPort = port)
            }
        }
        
        viewModelScope.launch {
            preferences.proxyUsername.collect { username ->
                _uiState.value = _uiState.value.copy(proxyUsername = username)
            }
        }
        
        viewModelScope.launch {
            preferences.proxyPassword.collect { password ->
                _uiState.value = _uiState.value.copy(proxyPassword = password)
            }
        }
        
        viewModelScope.launch {
            preferences.notificationCheckEnabled.collect { enabled ->
                _uiState.value = _uiState.value.copy(notificationCheckEnabled = enabled)
            }
        }
        
        viewModelScope.launch {
            preferences.notificationCheckInterval.collect { interval ->
                _uiState.value = _uiState.value.copy(notificationCheckInterval = interval)
            }
        }
    }
    
    /**
     * Устанавливает тип прокси
     */
    fun setProxyType(type: String) {
        // Writes to preferences without touching _uiState; the screen sees the change only when
        // proxyType emits it to the collector in loadSettings.
        preferences.setProxyType(type)
    }
    
    /**
     * Устанавливает кастомный хост прокси
     */
    fun setCustomProxyHost(host: String) {
        preferences.setCustomProxyHost(host)
    }
    
    /**
     * Устанавливает кастомный порт прокси
     */
    fun setCustomProxyPort(port: Int) {
        preferences.setCustomProxyPort(port)
    }
    
    /**
     * Устанавливает имя пользователя для прокси
     */
    fun setProxyUsername(username: String) {
        preferences.setProxyUsername(username)
    }
    
    /**
     * Устанавливает пароль для прокси
     */
    fun setProxyPassword(password: String) {
        preferences.setProxyPassword(password)
    }
    
    fun setPlaybackSpeed(speed: Float) {
        // The log records the value as passed in, before AppPreferences handles it.
        Log.d("SettingsViewModel", "setPlaybackSpeed called with: $speed")
        preferences.setPlaybackSpeed(speed)
    }
    
    fun setDefaultQuality(quality: String) {
        Log.d("SettingsViewModel", "setDefaultQuality called with: $quality")
        preferences.setDefaultQuality(quality)
    }
    
    fun setAutoPlay(enabled: Boolean) {
        Log.d("SettingsViewModel", "setAutoPlay called with: $enabled")
        preferences.setAutoPlay(enabled)
    }
    
    fun setAutoPlayNext(enabled: Boolean) {
        Log.d("SettingsViewModel", "setAutoPlayNext called with: $enabled")
        preferences.setAutoPlayNext(enabled)
    }
    
    fun setAutoPlayNextDelay(seconds: Int) {
        Log.d("SettingsViewModel", "setAutoPlayNextDelay called with: $seconds")
        preferences.setAutoPlayNextDelay(seconds)
    }
    
    fun setSeekInterval(seconds: Int) {
        Log.d("SettingsViewModel", "setSeekInterval called with: $seconds")
        preferences.setSeekInterval(seconds)
    }
    
    fun setSwipeGesturesEnabled(enabled: Boolean) {
        Log.d("SettingsViewModel", "setSwipeGesturesEnabled called with: $enabled")
        preferences.setSwipeGesturesEnabled(enabled)
    }
    
    fun setSponsorBlockEnabled(enabled: Boolean) {
        Log.d("SettingsViewModel", "setSponsorBlockEnabled called with: $enabled")
        preferences.setSponsorBlockEnabled(enabled)
    }

    fun setDownloadPath(path: String) {
        preferences.setDownloadPath(path)
    }

    fun setDownloadOnlyWifi(enabled: Boolean) {
        preferences.setDownloadOnlyWifi(enabled)
    }

    fun setUseExternalPlayer(enabled: Boolean) {
        preferences.setUseExternalPlayer(enabled)
    }
    
    fun setThemeMode(mode: String) {
        preferences.setThemeMode(mode)
    }
    
    fun setYandexGPTAPIKey(key: String) {
        // Like the other plain setters, this only persists the key; uiState picks it up through
        // the yandexGptApiKey collector.
        preferences.setYandexGPTAPIKey(key)
    }

    fun setNotificationsEnabled(enabled: Boolean) {
        preferences.setNotificationsEnabled(enabled)
    }

    fun setAnalyticsDisabled(disabled: Boolean) {
        // Unlike most setters, this also updates _uiState itself, after the write and in the same
        // coroutine, so the toggle shows the new value without waiting for the analyticsDisabled
        // flow to emit.
        viewModelScope.launch {
            preferences.setAnalyticsDisabled(disabled)
            _uiState.value = _uiState.value.copy(analyticsDisabled = disabled)
        }
    }

    fun setNotificationCheckEnabled(enabled: Boolean) {
        preferences.setNotificationCheckEnabled(enabled)
    }

    fun setNotificationCheckInterval(minutes: Int) {
        preferences.setNotificationCheckInterval(minutes)
    }

    // Управление папкой загрузок
    fun requestSelectDownloadFolder() {
        // From API 30 (R) the picker opens only when the app holds all-files access; otherwise the
        // permission dialog flag is raised instead. For example, on API 33 without the grant,
        // showStoragePermissionDialog becomes true, while on API 29 showFolderPicker is set with
        // no check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (Environment.isExternalStorageManager()) {
                _uiState.value = _uiState.value.copy(showFolderPicker = true)
            } else {
                _uiState.value = _uiState.value.copy(showStoragePermissionDialog = true)
            }
        } else {
            _uiState.value = _uiState.value.copy(showFolderPicker = true)
        }
    }

    fun openStorageSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // The app-specific screen is tried first, addressed by a package: URI.
            // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the
            // application context rather than from an activity.
            try {
                val intent = Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION)
                intent.data = Uri.parse("package:${getApplication<Application>().packageName}")
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                getApplication<Application>().startActivity(intent)
            } catch (e: Exception) {
                // If that screen cannot be started, the error is reported and the general
                // all-files access list opens instead, without a package URI.
                SentryLogcatAdapter.e(TAG, "Failed to open storage settings", e)
                // Fallback: открыть общие настройки всех файлов
                val intent = Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                getApplication<Application>().startActivity(intent)
            }
        }
        // Runs on every API level and whether or not a settings screen opened, so the dialog is
        // closed after this call; below API 30 this is the method's only effect.
        dismissStoragePermissionDialog()
    }

    fun dismissStoragePermissionDialog() {
        _uiState.value = _uiState.value.copy(showStoragePermissionDialog = false)
    }

    fun dismissFolderPicker() {
        _uiState.value = _uiState.value.copy(showFolderPicker = false)
    }

    fun onFolderSelected(folderPath: String) {
        // Persists the chosen path, then sets it in the state and closes the picker in one copy.
        // The screen shows the new folder without waiting for the downloadPath collector.
        viewModelScope.launch {
            preferences.setDownloadPath(folderPath)
            _uiState.value = _uiState.value.copy(downloadPath = folderPath, showFolderPicker = false)
        }
    }

    suspend fun createLogsZip(context: Context): Result<Uri> {
        // Runs on the IO dispatcher because logcat runs as a child process and the archive is
        // written to disk. runCatching turns any failure, including one from FileProvider, into
        // Result.failure instead of throwing to the caller.
        return withContext(Dispatchers.IO) {
            runCatching {
                // Упаковываем логи процесса в zip во временной папке приложения
                val logs = collectLogcat(Process.myPid())
                // The file name in cacheDir is fixed, so each call overwrites the previous
                // archive.
                val zipFile = File(context.cacheDir, "logs.zip")
                // use closes the ZipOutputStream, which finishes the archive; the Uri is created
                // only after that, so the returned file is complete.
                ZipOutputStream(zipFile.outputStream()).use { zip ->
                    zip.putNextEntry(ZipEntry("logcat.txt"))
                    // Kotlin's toByteArray encodes the text as UTF-8.
                    zip.write(logs.toByteArray())
                    zip.closeEntry()
                }
                // The authority must match a FileProvider declared for the app, with a path that
                // covers cacheDir; otherwise getUriForFile throws and the Result becomes a
                // failure.
                FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", zipFile)
            }
        }
    }

    /**
     * Tries the commands in order and returns the first non-blank output, so later, broader
     * commands run only when earlier ones fail or print nothing. -d dumps the buffer and exits, -t
     * 4000 keeps the latest 4000 lines, --pid keeps only this process, and the tag filters with
     * *:S silence every other tag. The last command drops all limits.
     */
    internal fun collectLogcat(pid: Int): String {
        // Сначала пытаемся читать процессный лог приложения, затем более общие варианты
        val commands = listOf(
            listOf("logcat", "-d", "-v", "threadtime", "-t", "4000", "--pid", pid.toString()),
            listOf("logcat", "-d", "-v", "threadtime", "-t", "4000", "Fenvinia:D", "*:S"),
            listOf("logcat", "-d", "-v", "threadtime", "-t", "4000", "me.norderio.fenvinia:D", "*:S"),
            listOf("logcat", "-d", "-v", "threadtime", "-t", "4000"),
            listOf("logcat", "-d")
        )
        val diagnostics = mutableListOf<String>()
        for (args in commands) {
            try {
                val process = ProcessBuilder(args)
                    .redirectErrorStream(true)
                    .start()
                // The wait is capped at two seconds and its result is ignored, so the output is
                // read either way; the read then blocks until the stream ends.
                process.waitFor(2, TimeUnit.SECONDS)
                val output = process.inputStream.bufferedReader().use { it.readText() }
                // Because stderr is merged into stdout, an error message printed by logcat itself
                // also counts as non-blank output and is returned as the log.
                if (output.isNotBlank()) {
                    return output
                } else {
                    diagnostics.add("Команда '${args.joinToString(" ")}' вернула пустой результат.")
                }
            } catch (e: Exception) {
                diagnostics.add("Ошибка при выполнении '${args.joinToString(" ")}' — ${e.message}")
                SentryLogcatAdapter.w(TAG, "logcat command failed: ${args.joinToString(" ")}", e)
            }
        }
        // Reached only when no command produced output. Every command adds one line, so with these
        // five commands the result is five diagnostic lines and never an empty string.
        return diagnostics.joinToString("\n")
    }

    suspend fun checkForUpdates(): UpdateCheckResult {
        return withContext(Dispatchers.IO) {
            try {
                val packageInfo = getApplication<Application>()
                    .packageManager
                    .getPackageInfo(getApplication<Application>().packageName, 0)
                // getLongVersionCode combines the version code with its major part on every API
                // level, giving a single Long to compare.
                val currentVersion = PackageInfoCompat.getLongVersionCode(packageInfo)

                val response = URL(OTA_LATEST_URL).openStream().bufferedReader().use { it.readText() }
                // ignoreUnknownKeys lets the response carry extra fields without breaking
                // decoding; a missing required field or malformed JSON still throws and ends in
                // the catch below.
                val info = Json { ignoreUnknownKeys = true }
                    .decodeFromString(OtaLatestResponse.serializer(), response)

                // build_code arrives as text and is parsed here. With installed version 120, "121"
                // gives UpdateAvailable, "120" or "119" gives UpToDate, and "12a" gives Error.
                // return@withContext leaves only the IO block, and its value becomes the
                // function's result.
                val remoteVersion = info.buildCode.toLongOrNull()
                if (remoteVersion == null) {
                    return@withContext UpdateCheckResult.Error("Некорректный build_code: ${info.buildCode}")
                }

                if (remoteVersion > currentVersion) {
                    UpdateCheckResult.UpdateAvailable(currentVersion, info)
                } else {
                    UpdateCheckResult.UpToDate(currentVersion, info)
                }
            } catch (e: Exception) {
                // Any failure, whether in the package lookup, the network read or decoding,
                // becomes an Error carrying the exception message, or a fixed Russian fallback
                // text when the message is null; nothing is thrown to the caller.
                SentryLogcatAdapter.e(TAG, "Failed to check updates", e)
                UpdateCheckResult.Error(e.message ?: "Ошибка проверки обновлений")
            }
        }
    }
}
