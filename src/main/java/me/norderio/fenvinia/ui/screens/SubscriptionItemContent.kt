/*
 * Renders the subscription at a given list index as a card, and tapping the card passes the item's
 * channel id to the callback.
 */
package me.norderio.fenvinia.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import me.norderio.fenvinia.data.models.Subscription

class SubscriptionItemContent(
  private val items: List<Subscription>,
  private val onChannelClick: (channelId: Long) -> Unit,
) {
  @Composable
  fun LazyItemScope.invoke(index: Int) {
    // Indexes the list directly, so an index past its end throws.
    val item = items[index]
    SubscriptionCard(
    subscription = item,
    onClick = remember(onChannelClick, item) {
        { onChannelClick(item.channel.id) }
    },
    )
  }
}
