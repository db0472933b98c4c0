package me.norderio.fenvinia.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import me.norderio.fenvinia.data.models.ChannelInfo

// Content of the "about" item in the channel screen's lazy list.
@Composable
internal fun LazyItemScope.ChannelAboutItem(channel: ChannelInfo) {
    // All rendering lives in ChannelAboutContent; this wrapper only supplies the list-item scope.
    ChannelAboutContent(channel)
}
