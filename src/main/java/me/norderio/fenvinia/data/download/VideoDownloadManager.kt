/*
 * Keeps a database record of video downloads and runs each download as a DownloadWorker job
 * through WorkManager. startDownload picks a target directory, inserts a QUEUED row, builds a
 * one-time work request, stores that request's id in the row as workId, and only then enqueues it.
 * Pause, cancel and delete stop the job through the stored workId. Resume and retry enqueue a new
 * request and overwrite workId. Statuses are stored as plain strings, and the network constraint
 * is read from preferences each time work is enqueued.
 */
package me.norderio.fenvinia.data.download

import android.content.Context
import android.os.Build
import android.os.Environment
import android.util.Log
import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import java.io.File
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import me.norderio.fenvinia.data.preferences.AppPreferences

/**
 * The private constructor means callers must go through getInstance, so one instance shares the
 * DAO and preferences.
 */
class VideoDownloadManager private constructor(private val context: Context) {

    private val database = DownloadDatabase.getDatabase(context)
    private val downloadDao = database.downloadDao()
    private val preferences = AppPreferences.getInstance(context)

    companion object {
        // @Volatile makes an instance written under the lock visible to threads doing the unlocked
        // first check in getInstance.
        @Volatile
        private var INSTANCE: VideoDownloadManager? = null

        fun getInstance(context: Context): VideoDownloadManager {
            return INSTANCE ?: synchronized(this) {
                // The second null check inside synchronized stops two threads that both passed the
                // first check from building two instances. applicationContext keeps the singleton
                // from holding a shorter-lived context.
                INSTANCE ?: VideoDownloadManager(context.applicationContext).also {
                    INSTANCE = it
                }
            }
        }
    }

    /** With «Загружать только по Wi-Fi» on, downloads wait for an unmetered network. */
    private fun requiredNetworkType(): NetworkType =
        if (preferences.loadDownloadOnlyWifi()) NetworkType.UNMETERED else NetworkType.CONNECTED

    fun getAllDownloads(): Flow<List<DownloadEntity>> {
        return downloadDao.getAllDownloads()
    }

    fun getDownloadsByStatus(status: DownloadStatus): Flow<List<DownloadEntity>> {
        // The enum's name is passed because rows store status as a string, the same strings this
        // class writes as literals.
        return downloadDao.getDownloadsByStatus(status.name)
    }

    suspend fun getDownloadById(id: Long): DownloadEntity? {
        return downloadDao.getDownloadById(id)
    }

    suspend fun isVideoDownloading(videoId: String): Boolean {
        val existing = downloadDao.getDownloadByVideoId(videoId)
        // A row counts as in progress in any of three states, the same three that make
        // startDownload return the existing id.
        return existing != null && (existing.status == "DOWNLOADING" ||
                existing.status == "QUEUED" ||
                existing.status == "PAUSED")
    }

    suspend fun isVideoDownloaded(videoId: String): Boolean {
        val existing = downloadDao.getDownloadByVideoId(videoId)
        return existing != null && existing.status == "COMPLETED"
    }

    suspend fun startDownload(
        videoId: String,
        title: String,
        author: String,
        thumbnailUrl: String?,
        duration: Long,
        videoUrl: String,
        quality: VideoQuality,
        fileSize: Long = 0
    ): Long {
        // An existing row only short-circuits while it is QUEUED, DOWNLOADING or PAUSED. CANCELLED
        // or FAILED rows fall through, and a second row is inserted for the same videoId.
        val existing = downloadDao.getDownloadByVideoId(videoId)
        if (existing != null) {
            if (existing.status == "COMPLETED") {
                // A completed video cannot be queued again until its row is deleted or cleared.
                throw IllegalStateException("Видео уже загружено")
            }
            if (existing.status == "DOWNLOADING" ||
                existing.status == "QUEUED" ||
                existing.status == "PAUSED"
            ) {
                return existing.id
            }
        }

        // The name depends only on video and quality, so a videoId of "abc" at a height of 720
        // always gives "abc_720p.mp4" in the chosen directory.
        val fileName = "${videoId}_${quality.height}p.mp4"
        val downloadPath = preferences.loadDownloadPath()

        Log.d("VideoDownloadManager", "Download path from preferences: $downloadPath")

        // Prefer the user-selected directory; fall back to a writable location otherwise
        val dir = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && Environment.isExternalStorageManager()) {
            val customDir = File(downloadPath)
            customDir.mkdirs()
            Log.d("VideoDownloadManager", "Android 11+ with MANAGE permission: ${customDir.absolutePath}")
            customDir
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The chosen directory is used only if it already exists and is writable. Otherwise
            // the download goes to a "Fenvinia" folder under public Downloads.
            val testDir = File(downloadPath)
            if (testDir.exists() && testDir.canWrite()) {
                Log.d("VideoDownloadManager", "Using user-selected directory: ${testDir.absolutePath}")
                testDir
            } else {
                val publicDownloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                val fallbackDir = File(publicDownloads, "Fenvinia")
                fallbackDir.mkdirs()
                Log.d("VideoDownloadManager", "Fallback to public Downloads: ${fallbackDir.absolutePath}")
                fallbackDir
            }
        } else {
            val testDir = File(downloadPath)
            if (testDir.exists() && testDir.canWrite()) {
                Log.d("VideoDownloadManager", "Legacy Android, using user dir: ${testDir.absolutePath}")
                testDir
            } else {
                // External storage can be unavailable, and then the app's internal files dir is used.
                val fallbackDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: context.filesDir
                Log.d("VideoDownloadManager", "Legacy Android, fallback to internal: ${fallbackDir.absolutePath}")
                fallbackDir
            }
        }

        val filePath = "${dir.absolutePath}/$fileName"
        Log.d("VideoDownloadManager", "Final file path: $filePath")

        val download = DownloadEntity(
            videoId = videoId,
            title = title,
            author = author,
            thumbnailUrl = thumbnailUrl,
            duration = duration,
            videoUrl = videoUrl,
            quality = quality.name,
            filePath = filePath,
            fileSize = fileSize,
            status = "QUEUED",
            createdAt = System.currentTimeMillis()
        )

        // The generated row id becomes the download id used by every other method here.
        val downloadId = downloadDao.insertDownload(download)

        // The tag is built from the row id, so download 42 is tagged "download_42". The network
        // constraint means the job may wait until a suitable network appears.
        val workRequest = OneTimeWorkRequestBuilder<DownloadWorker>()
            .setInputData(workDataOf(
                "downloadId" to downloadId,
                "videoUrl" to videoUrl,
                "filePath" to filePath,
                "qualityHeight" to quality.height
            ))
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(requiredNetworkType())
                    .build()
            )
            .addTag("download_$downloadId")
            .build()

        // The row is saved with the work id before enqueueing, so a pause or cancel that arrives
        // immediately can already find the job to stop. copy takes the generated id because the
        // inserted object does not carry it.
        downloadDao.updateDownload(download.copy(id = downloadId, workId = workRequest.id.toString()))
        WorkManager.getInstance(context).enqueue(workRequest)

        return downloadId
    }

    /**
     * Cancelling the job leaves downloadedBytes in the row, and resumeDownload reads that value to
     * continue.
     */
    suspend fun pauseDownload(id: Long) {
        val download = downloadDao.getDownloadById(id) ?: return
        download.workId?.let {
            WorkManager.getInstance(context).cancelWorkById(UUID.fromString(it))
        }
        downloadDao.updateStatus(id, "PAUSED")
    }

    suspend fun resumeDownload(id: Long) {
        val download = downloadDao.getDownloadById(id) ?: return
        // Only PAUSED rows resume. Calls for other states return without doing anything.
        if (download.status != "PAUSED") return

        val workRequest = OneTimeWorkRequestBuilder<DownloadWorker>()
            .setInputData(workDataOf(
                "downloadId" to id,
                "videoUrl" to download.videoUrl,
                "filePath" to download.filePath,
                "resumeFrom" to download.downloadedBytes
            ))
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(requiredNetworkType())
                    .build()
            )
            .addTag("download_$id")
            .build()

        // The row goes back to QUEUED with the new work id before the request is enqueued.
        downloadDao.updateDownload(download.copy(status = "QUEUED", workId = workRequest.id.toString()))
        WorkManager.getInstance(context).enqueue(workRequest)
    }

    suspend fun cancelDownload(id: Long) {
        val download = downloadDao.getDownloadById(id) ?: return
        download.workId?.let {
            WorkManager.getInstance(context).cancelWorkById(UUID.fromString(it))
        }
        // The row stays with status CANCELLED. startDownload does not short-circuit on it, so
        // downloading the same video again adds a new row.
        downloadDao.updateStatus(id, "CANCELLED")
    }

    suspend fun deleteDownload(id: Long, deleteFile: Boolean = true) {
        val download = downloadDao.getDownloadById(id) ?: return
        download.workId?.let {
            WorkManager.getInstance(context).cancelWorkById(UUID.fromString(it))
        }
        // With deleteFile false, only the row is removed and the file stays on disk. Any exception
        // while deleting is printed and then ignored, so the row is removed either way.
        if (deleteFile) {
            try {
                val file = File(download.filePath)
                file.delete()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        downloadDao.deleteDownloadById(id)
    }

    suspend fun retryDownload(id: Long) {
        // Retry works on a row in any status. It clears progress, bytes and the error, and sends
        // no resumeFrom, so the worker starts from zero.
        val download = downloadDao.getDownloadById(id) ?: return
        val queued = download.copy(
            status = "QUEUED",
            progress = 0,
            downloadedBytes = 0,
            errorMessage = null
        )
        // The reset is saved first, and the new work id is added by a second update once the
        // request exists.
        downloadDao.updateDownload(queued)

        val workRequest = OneTimeWorkRequestBuilder<DownloadWorker>()
            .setInputData(workDataOf(
                "downloadId" to id,
                "videoUrl" to download.videoUrl,
                "filePath" to download.filePath
            ))
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(requiredNetworkType())
                    .build()
            )
            .addTag("download_$id")
            .build()

        downloadDao.updateDownload(queued.copy(workId = workRequest.id.toString()))
        WorkManager.getInstance(context).enqueue(workRequest)
    }

    suspend fun clearCompleted() {
        // Only the rows are removed. This method does not delete any files.
        downloadDao.deleteDownloadsByStatus("COMPLETED")
    }

    suspend fun clearFailed() {
        downloadDao.deleteDownloadsByStatus("FAILED")
    }
}
