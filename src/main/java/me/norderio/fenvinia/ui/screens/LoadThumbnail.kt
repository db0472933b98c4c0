/*
 * Holds a cache and one download; calling it suspends while the cache loads a thumbnail for that
 * download's file path.
 */
package me.norderio.fenvinia.ui.screens

import kotlinx.coroutines.CoroutineScope
import me.norderio.fenvinia.data.download.DownloadEntity

internal class LoadThumbnail(
    private val thumbnailCache: ThumbnailCache,
    private val download: DownloadEntity
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        thumbnailCache.loadThumbnail(download.filePath)
    }
}
