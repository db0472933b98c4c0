/*
 * Runs one download as a WorkManager job. Input data carries downloadId, videoUrl, filePath and
 * resumeFrom, and the quality comes from the row. The worker marks the row DOWNLOADING and gets
 * segment URLs from M3U8Parser. It truncates the file to resumeFrom, then fetches segments in
 * order and appends only the bytes past that offset. Before each write it re-reads the row, so the
 * copy keeps columns others changed in the meantime, and it finishes with COMPLETED. Any other
 * exception turns the row FAILED with its message. Cancellation only clears the notification and
 * is rethrown.
 */
package me.norderio.fenvinia.data.download

import android.app.NotificationManager
import android.content.Context
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import io.sentry.android.core.SentryLogcatAdapter
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import me.norderio.fenvinia.R
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Downloads one HLS video: the segments of the chosen quality, one after another, into one file.
 * Progress and bytes go to the database after each segment, so a paused download resumes from the
 * bytes it kept (resumeFrom) and a cancelled run leaves the row as pause or cancel set it.
 */
class DownloadWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {

    /**
     * Uses the process-wide database instance, the same one the rest of the app writes to.
     */
    private val downloadDao = DownloadDatabase.getDatabase(context).downloadDao()
    private val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        // A missing id falls back to -1, and the row lookup below then ends the work with failure
        // unless a row has that id.
        val downloadId = inputData.getLong("downloadId", -1)
        val videoUrl = inputData.getString("videoUrl") ?: return@withContext Result.failure()
        val filePath = inputData.getString("filePath") ?: return@withContext Result.failure()
        // Byte offset kept from an earlier run; 0 starts the file afresh.
        val resumeFrom = inputData.getLong("resumeFrom", 0)
        val download = downloadDao.getDownloadById(downloadId) ?: return@withContext Result.failure()
        // The row keeps the chosen quality; resume and retry pass none.
        val quality = VideoQuality.valueOf(download.quality)

        try {
            // Clearing errorMessage means a retried row that had failed no longer shows its old
            // error.
            downloadDao.updateDownload(download.copy(status = DownloadStatus.DOWNLOADING.name, errorMessage = null))
            val segments = M3U8Parser.parsePlaylist(videoUrl, quality)
            // Without this check an empty playlist would finish as COMPLETED with an empty file.
            if (segments.isEmpty()) throw IllegalStateException("В плейлисте нет сегментов")
            Log.d(TAG, "Downloading ${segments.size} segments to $filePath from byte $resumeFrom")

            // If mkdirs cannot create the folder, opening the file throws, and the run falls into
            // the failure branch.
            val file = File(filePath)
            file.parentFile?.mkdirs()
            // Only whole segments are ever counted, so the kept bytes end on a segment border.
            RandomAccessFile(file, "rw").use { it.setLength(resumeFrom) }
            // One client serves every segment of this run, and each response is closed by use
            // after its body is read.
            val client = OkHttpClient()
            var written = 0L
            // Append mode after the truncation above, so the first byte written lands at offset
            // resumeFrom.
            FileOutputStream(file, true).use { output ->
                segments.forEachIndexed { index, url ->
                    val bytes = client.newCall(Request.Builder().url(url).build()).execute().use { response ->
                        if (!response.isSuccessful) throw IllegalStateException("Сегмент ${index + 1}: HTTP ${response.code}")
                        // The whole segment is read into memory before any of it is written.
                        response.body.bytes()
                    }
                    // Segments already on disk from an earlier run are skipped.
                    if (written + bytes.size > resumeFrom) {
                        // Example with segments of 1000 bytes and resumeFrom 2500. Segments one
                        // and two reach 2000 and are skipped. Segment three gives skip = 2500 −
                        // 2000 = 500 and writes bytes 500 to 999. Later segments get skip 0
                        // through coerceAtLeast.
                        val skip = (resumeFrom - written).coerceAtLeast(0).toInt()
                        output.write(bytes, skip, bytes.size - skip)
                    }
                    // Skipped segments are counted as well, so written always equals the file's
                    // logical offset after this segment.
                    written += bytes.size
                    // Integer division by segment index: after 3 of 7 segments, 300 / 7 gives 42.
                    val progress = (index + 1) * 100 / segments.size
                    // Re-reading keeps any status that pause or cancel wrote since the last
                    // update. A row deleted meanwhile ends the work with failure and leaves the
                    // file as it is.
                    val current = downloadDao.getDownloadById(downloadId) ?: return@withContext Result.failure()
                    downloadDao.updateDownload(current.copy(progress = progress, downloadedBytes = written))
                    // Posted once per segment under the same id; setOnlyAlertOnce keeps updates
                    // after the first one silent.
                    notifyProgress(downloadId, current.title, progress)
                }
            }
            // fileSize is taken from disk, so bytes kept from earlier runs count too.
            val current = downloadDao.getDownloadById(downloadId) ?: return@withContext Result.failure()
            downloadDao.updateDownload(
                current.copy(status = DownloadStatus.COMPLETED.name, progress = 100, downloadedBytes = written, fileSize = file.length())
            )
            // Same id formula as notifyProgress, so this removes that download's progress
            // notification.
            notificationManager.cancel(NOTIFICATION_BASE_ID + downloadId.toInt())
            Result.success()
        } catch (e: CancellationException) {
            // Pause and cancel stop the work; they have already written the row's status.
            notificationManager.cancel(NOTIFICATION_BASE_ID + downloadId.toInt())
            // CancellationException is itself an Exception, so without this earlier catch the
            // branch below would mark a paused or cancelled row FAILED.
            throw e
        } catch (e: Exception) {
            // The throwable is passed along, so its stack trace goes with the log entry.
            SentryLogcatAdapter.e(TAG, "Download $downloadId failed", e)
            // If the row is gone, only the notification is cleared.
            downloadDao.getDownloadById(downloadId)?.let {
                downloadDao.updateDownload(it.copy(status = DownloadStatus.FAILED.name, errorMessage = e.message))
            }
            notificationManager.cancel(NOTIFICATION_BASE_ID + downloadId.toInt())
            // failure rather than retry, so WorkManager does not rerun the job on its own.
            Result.failure()
        }
    }

    private fun notifyProgress(downloadId: Long, title: String, progress: Int) {
        // Posts on the channel "download_channel", which must already be registered for the
        // notification to show on Android 8 and later.
        val notification = NotificationCompat.Builder(applicationContext, "download_channel")
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText("Загрузка: $progress%")
            .setProgress(100, progress, false)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .build()
        // Reusing one id per download replaces the previous progress notification instead of
        // stacking new ones.
        notificationManager.notify(NOTIFICATION_BASE_ID + downloadId.toInt(), notification)
    }

    companion object {
        private const val TAG = "DownloadWorker"
        /**
         * Notification ids are this base plus the download id, which keeps each download's
         * notification separate.
         */
        private const val NOTIFICATION_BASE_ID = 2000
    }
}
