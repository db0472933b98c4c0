/*
 * Exposes the download list from VideoDownloadManager to the UI as three StateFlows and forwards
 * actions on a download id to the manager. The active and completed lists are derived from
 * allDownloads, so one shared upstream collection feeds all three. Each action launches its own
 * coroutine in viewModelScope and returns at once. Exceptions are printed and swallowed, so
 * callers see results only through the flows.
 */
package me.norderio.fenvinia.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import me.norderio.fenvinia.data.download.DownloadEntity
import me.norderio.fenvinia.data.download.VideoDownloadManager

class DownloadsViewModel(application: Application) : AndroidViewModel(application) {
    private val downloadManager = VideoDownloadManager.getInstance(application)

    /**
     * WhileSubscribed(5000) keeps the upstream collection running for 5 seconds after the last
     * collector leaves, so a brief gap does not restart it. Until the first emission, collectors
     * see an empty list.
     */
    val allDownloads: StateFlow<List<DownloadEntity>> = downloadManager.getAllDownloads()
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5000),
            initialValue = emptyList()
        )

    /**
     * Only the exact strings "DOWNLOADING" and "QUEUED" match, so a different case or any other
     * status is left out. For example, statuses QUEUED, PAUSED and DOWNLOADING give two entries.
     */
    val activeDownloads: StateFlow<List<DownloadEntity>> = allDownloads.map { downloads ->
        downloads.filter { it.status == "DOWNLOADING" || it.status == "QUEUED" }
    }.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5000),
        initialValue = emptyList()
    )

    /**
     * Uses the same exact string matching as activeDownloads.
     */
    val completedDownloads: StateFlow<List<DownloadEntity>> = allDownloads.map { downloads ->
        downloads.filter { it.status == "COMPLETED" }
    }.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5000),
        initialValue = emptyList()
    )

    fun pauseDownload(downloadId: Long) {
        viewModelScope.launch {
            try {
                downloadManager.pauseDownload(downloadId)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    fun resumeDownload(downloadId: Long) {
        viewModelScope.launch {
            try {
                downloadManager.resumeDownload(downloadId)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    fun cancelDownload(downloadId: Long) {
        viewModelScope.launch {
            try {
                downloadManager.cancelDownload(downloadId)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    fun retryDownload(downloadId: Long) {
        viewModelScope.launch {
            try {
                downloadManager.retryDownload(downloadId)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * deleteFile defaults to true, so a call with only an id also asks the manager to remove the
     * file.
     */
    fun deleteDownload(downloadId: Long, deleteFile: Boolean = true) {
        viewModelScope.launch {
            try {
                downloadManager.deleteDownload(downloadId, deleteFile)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    fun clearCompleted() {
        viewModelScope.launch {
            try {
                downloadManager.clearCompleted()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    fun clearFailed() {
        viewModelScope.launch {
            try {
                downloadManager.clearFailed()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
