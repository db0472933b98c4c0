/*
 * Draws a channel's videos from observed view-model state, forwards video clicks, and supplies a
 * load-more callback that calls loadMoreVideos for channelId.
 */
package me.norderio.fenvinia.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import me.norderio.fenvinia.ui.viewmodel.ChannelViewModel

class VideosTab(
    private val onVideoClick: (String) -> Unit,
    private val viewModel: ChannelViewModel,
    private val channelId: Long,
    private val videosState: State<ChannelViewModel.VideosState>
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        ChannelVideosContent(
            state = videosState.value,
            onVideoClick = onVideoClick,
            onLoadMore = remember(viewModel, channelId) {
                { viewModel.loadMoreVideos(channelId) }
            }
        )
    }
}
