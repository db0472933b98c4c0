/*
 * Draws one liked video as a card in a lazy list row, picking the video by index from the captured
 * list.
 */
package me.norderio.fenvinia.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import me.norderio.fenvinia.data.models.Video
import me.norderio.fenvinia.ui.components.VideoCard

@Suppress("FunctionName")
internal class LikedItemContent(
    private val items: List<Video>,
    private val onVideoClick: (id: String) -> Unit
) {
    @Composable
    fun invoke(scope: LazyItemScope, i: Int) {
        val item = items[i]
        // A click passes only the video's id to the callback.
        VideoCard(video = item, onClick = { onVideoClick(item.id) })
    }
}
