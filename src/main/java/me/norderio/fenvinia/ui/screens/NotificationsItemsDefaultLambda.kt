/*
 * Function that ignores its argument and always returns null.
 */
package me.norderio.fenvinia.ui.screens

object NotificationsItemsDefaultLambda : (Any?) -> Nothing? {
  override fun invoke(item: Any?): Nothing? {
    return null
  }
}
