/*
 * Maps a list index to the key that the supplied function derives from that notification.
 */
package me.norderio.fenvinia.ui.screens

import me.norderio.fenvinia.data.models.Notification

class NotificationsItemsKey(
  private val key: (item: Notification) -> Any,
  private val items: List<Notification>,
) : (Int) -> Any {
  override fun invoke(index: Int): Any = key.invoke(
  items[index]
  )
}
