/*
 * Renders one row of a lazy downloads list by binding the DownloadEntity at an index to the
 * DownloadItem composable. For completed entries with no remote thumbnail it starts a local
 * thumbnail load, then reads the resulting bitmap by file path from the shared thumbnails map.
 * Every user action is a remembered lambda that builds the matching action object, which works
 * through the view model or the context, when the callback fires.
 */
package me.norderio.fenvinia.ui.screens

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import me.norderio.fenvinia.data.download.DownloadEntity
import me.norderio.fenvinia.ui.viewmodel.DownloadsViewModel

/**
 * Holds the list and shared state for the whole list; invoke is then called once per visible
 * index.
 */
internal class DownloadsItemContent(
    private val items: List<DownloadEntity>,
    private val thumbnailCache: ThumbnailCache,
    private val useExternalPlayer: State<Boolean>,
    private val context: Context,
    private val onPlayVideo: (String) -> Unit,
    private val viewModel: DownloadsViewModel,
    private val thumbnails: State<Map<String, Bitmap>>
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the lookup throws IndexOutOfBoundsException.
        val download = this.items[index]
        // Completed downloads without a remote thumbnail get one generated from the local file.
        if (download.thumbnailUrl == null && download.status == "COMPLETED") {
            val path = download.filePath
            // Remembered per cache and entity, so recompositions reuse one loader until the entity
            // changes.
            val loader = remember(this.thumbnailCache, download) {
                LoadThumbnail(this.thumbnailCache, download)
            }
            // Keyed on the file path, so the load runs once per path, and restarts if the path
            // changes; it receives the effect's coroutine scope.
            LaunchedEffect(path) { loader(this) }
        }
        // Reading the state through the delegate makes this row recompose when the thumbnail map
        // changes.
        val thumbnailBitmap by this.thumbnails
        // Null until a bitmap for this path has been stored.
        val thumbnail = thumbnailBitmap[download.filePath]
        // Each callback is keyed on what it captures, so the same lambda instance survives
        // recomposition until one of those values changes.
        val playVideo = remember(
            this.useExternalPlayer,
            this.context,
            download,
            this.onPlayVideo
        ) {
            {
                PlayVideoAction(download, this.onPlayVideo, this.useExternalPlayer, this.context)()
            }
        }
        val openFile = remember(this.context, download) {
            {
                OpenInExternalPlayerAction(download, this.context)()
            }
        }
        val deleteFile = remember(this.viewModel, download) {
            {
                DeleteDownloadAction(this.viewModel, download)()
            }
        }
        val restartDownload = remember(this.viewModel, download) {
            {
                RetryDownloadAction(this.viewModel, download)()
            }
        }
        val stopDownload = remember(this.viewModel, download) {
            {
                CancelDownloadAction(this.viewModel, download)()
            }
        }
        val pauseDownload = remember(this.viewModel, download) {
            {
                PauseDownloadAction(this.viewModel, download)()
            }
        }
        val resumeDownload = remember(this.viewModel, download) {
            {
                ResumeDownloadAction(this.viewModel, download)()
            }
        }
        DownloadItem(
            download = download,
            thumbnail = thumbnail,
            onPlay = playVideo,
            onOpen = openFile,
            onDelete = deleteFile,
            onRestart = restartDownload,
            onStop = stopDownload,
            onPause = pauseDownload,
            onResume = resumeDownload
        )
    }
}
