/*
 * Turns an item-based key lambda into an index-based one by looking up items[index].
 */
package me.norderio.fenvinia.ui.screens

private class SuccessItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = key(items[index])
}
