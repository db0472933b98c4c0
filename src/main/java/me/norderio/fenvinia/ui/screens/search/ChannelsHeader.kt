/*
 * Holds the channel results, loading flag and click callback, and renders them as one lazy-list
 * item by passing all three to ChannelsRow.
 */
package me.norderio.fenvinia.ui.screens.search

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import me.norderio.fenvinia.data.model.CombinedSearchItem

internal class ChannelsHeader(
    private val channels: List<CombinedSearchItem>,
    private val isLoadingChannels: Boolean,
    private val onChannelClick: (Int) -> Unit,
) {
    @Composable
    fun Content(scope: LazyItemScope) {
        ChannelsRow(channels, isLoadingChannels, onChannelClick)
    }
}
