/*
 * Turns a per-item key function into a lookup by index over items.
 */
package me.norderio.fenvinia.ui.screens.search

internal class ItemKey(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {

    override fun invoke(index: Int): Any = key(items[index])
}
