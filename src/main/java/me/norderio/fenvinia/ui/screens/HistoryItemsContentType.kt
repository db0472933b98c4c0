/*
 * Turns a per-item content-type function into an index-based one by looking up each index in the
 * captured history list.
 */
package me.norderio.fenvinia.ui.screens

import me.norderio.fenvinia.data.models.WatchHistoryItem

private class HistoryItemsContentType(
    private val contentType: (item: WatchHistoryItem) -> Any?,
    private val items: List<WatchHistoryItem>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
