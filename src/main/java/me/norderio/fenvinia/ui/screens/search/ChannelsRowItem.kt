/*
 * Draws one channel from the list as a clickable ChannelCard within a lazy-list item.
 */
package me.norderio.fenvinia.ui.screens.search

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import me.norderio.fenvinia.data.model.CombinedSearchItem

internal class ChannelsRowItem(
    private val items: List<CombinedSearchItem>,
    private val onChannelClick: (Int) -> Unit,
) {
    @Composable
    fun Content(scope: LazyItemScope, index: Int) {
        // The id string is converted just below, so a channel with id "42" calls
        // onChannelClick(42) when its card is clicked.
        val channel = items[index]
        // Channels whose id is missing or not numeric are not shown.
        channel.id?.toIntOrNull()?.let { channelId ->
            ChannelCard(channel = channel, onClick = { onChannelClick(channelId) })
        }
    }
}
