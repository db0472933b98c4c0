/*
 * Maps a list index to the content type that the supplied function gives for the subscription at
 * that index.
 */
package me.norderio.fenvinia.ui.screens

import me.norderio.fenvinia.data.models.Subscription

class SubscriptionsItemsContentType(
  private val contentType: (item: Subscription) -> Any?,
  private val items: List<Subscription>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = contentType.invoke(
  items[index]
  )
}
