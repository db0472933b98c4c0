/*
 * Draws a channel's playlists from observed view-model state and hands each playlist click, with
 * its id and title, back to the caller.
 */
package me.norderio.fenvinia.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import me.norderio.fenvinia.ui.viewmodel.ChannelViewModel

class PlaylistsTab(
    private val onPlaylistClick: (Long, String) -> Unit,
    private val playlistsState: State<ChannelViewModel.PlaylistsState>
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        ChannelPlaylistsContent(
            state = playlistsState.value,
            onPlaylistClick = remember(onPlaylistClick) { { id: Long, title: String -> onPlaylistClick(id, title) } }
        )
    }
}
