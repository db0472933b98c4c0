/*
 * Renders the notification at a given list index as a card whose click handler wraps the video
 * callback.
 */
package me.norderio.fenvinia.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import me.norderio.fenvinia.data.models.Notification

class NotificationItemContent(
  private val items: List<Notification>,
  private val onVideoClick: (String) -> Unit,
) {
  @Composable
  fun LazyItemScope.invoke(index: Int) {
    val item = items[index]
    NotificationCard(
    item = item,
    onClick = remember(item, onVideoClick) {
        // Built inside remember keyed on the item and the callback, so it is recreated only when
        // either changes.
        NotificationClick(
        notification = item,
        onVideoClick = onVideoClick 
        )
    },
    )
  }
}
