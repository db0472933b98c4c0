/*
 * Draws one liked video as a card in a lazy grid cell, picking the video by index from the
 * captured list.
 */
package me.norderio.fenvinia.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import me.norderio.fenvinia.data.models.Video
import me.norderio.fenvinia.ui.components.VideoCard

@Suppress("FunctionName")
internal class LikedGridItemContent(
    private val items: List<Video>,
    private val onVideoClick: (id: String) -> Unit
) {
    @Composable
    fun invoke(scope: LazyGridItemScope, i: Int) {
        val item = items[i]
        // A click passes only the video's id to the callback.
        VideoCard(video = item, onClick = { onVideoClick(item.id) })
    }
}
