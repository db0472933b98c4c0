/*
 * Keeps video thumbnails keyed by file path in a StateFlow map, decoding the frame at time zero on
 * the IO dispatcher. Paths already in the map are skipped, so a file that failed to decode stays
 * stored as null and is not tried again.
 */
package me.norderio.fenvinia.ui.screens

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext

/**
 * Cache for generated video thumbnails
 */
class ThumbnailCache {
    private val _thumbnails = MutableStateFlow<Map<String, Bitmap?>>(emptyMap())
    val thumbnails: StateFlow<Map<String, Bitmap?>> = _thumbnails
    
    suspend fun loadThumbnail(filePath: String) {
        if (_thumbnails.value.containsKey(filePath)) return
        
        val bitmap = withContext(Dispatchers.IO) {
            val retriever = MediaMetadataRetriever()
            try {
                retriever.setDataSource(filePath)
                retriever.getFrameAtTime(0)
            } catch (e: Exception) {
                null
            } finally {
                // A file that can't be read still frees the retriever.
                retriever.release()
            }
        }
        // Replaces the map with a new one so the StateFlow emits the update.
        _thumbnails.value = _thumbnails.value + (filePath to bitmap)
    }
}
