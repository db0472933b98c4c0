/*
 * Draws one entry of a lazy list of videos: it looks up the Video at the given index and shows it
 * as a VideoCard whose click passes that video to onVideoClick.
 */
package me.norderio.fenvinia.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import me.norderio.fenvinia.data.models.Video
import me.norderio.fenvinia.ui.components.VideoCard

class VideosItemContent(
    val items: List<Video>,
    val onVideoClick: (Video) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val video = items[index]
        VideoCard(
            video = video,
            onClick = { onVideoClick(video) }
        )
    }
}
