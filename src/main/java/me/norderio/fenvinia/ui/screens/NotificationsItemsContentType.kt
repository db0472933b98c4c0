/*
 * Maps a list index to the content type that the supplied function gives for the notification at
 * that index.
 */
package me.norderio.fenvinia.ui.screens

import me.norderio.fenvinia.data.models.Notification

class NotificationsItemsContentType(
  private val contentType: (item: Notification) -> Any?,
  private val items: List<Notification>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = contentType.invoke(
  items[index]
  )
}
