/*
 * Draws one lazy-grid cell as a VideoCard with 4 dp of horizontal padding. A tap passes the
 * video's id to onVideoClick.
 */
package me.norderio.fenvinia.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import me.norderio.fenvinia.data.models.Video
import me.norderio.fenvinia.ui.components.VideoCard

internal class VideoItem(
    private val items: List<Any?>,
    private val onVideoClick: (String) -> Unit,
) {

    @Composable
    fun invoke(scope: LazyGridItemScope, index: Int) {
        // Throws ClassCastException if the item at this index is not a Video.
        val video = items[index] as Video
        val modifier = Modifier.padding(horizontal = 4.dp)

        // Because remember is keyed on the callback and the video, the card gets the same lambda
        // until one of them changes.
        val onClick = remember(onVideoClick, video) {
            {
                onVideoClick(video.id)
            }
        }

        VideoCard(
            video = video,
            modifier = modifier,
            onClick = onClick,
        )
    }
}
