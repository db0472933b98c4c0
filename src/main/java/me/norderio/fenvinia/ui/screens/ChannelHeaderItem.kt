/*
 * Holds a channel and its view model so that a lazy list item can draw ChannelHeader by invoking
 * this object.
 */
package me.norderio.fenvinia.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import me.norderio.fenvinia.data.models.ChannelInfo
import me.norderio.fenvinia.ui.viewmodel.ChannelViewModel

class ChannelHeaderItem(
    private val channel: ChannelInfo,
    private val viewModel: ChannelViewModel
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        ChannelHeader(channel, viewModel)
    }
}
