/*
 * Turns a per-item content-type function into a lookup by index over items.
 */
package me.norderio.fenvinia.ui.screens.search

internal class ItemContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {

    /**
     * An index outside items throws from the list access.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
