/*
 * Turns a per-item content-type function into an index-based one by reading the channel stored at
 * that index.
 */
package me.norderio.fenvinia.ui.screens.search

import me.norderio.fenvinia.data.model.CombinedSearchItem

private class ChannelsRowContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<CombinedSearchItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
