/*
 * Maps a list index to the key that the supplied function derives from that subscription.
 */
package me.norderio.fenvinia.ui.screens

import me.norderio.fenvinia.data.models.Subscription

class SubscriptionsItemsKey(
  private val key: (item: Subscription) -> Any,
  private val items: List<Subscription>,
) : (Int) -> Any {
  override fun invoke(index: Int): Any = key.invoke(
  items[index]
  )
}
