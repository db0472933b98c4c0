/*
 * Turns a per-item key function into an index-based one, resolving each index to its history item
 * before computing the key.
 */
package me.norderio.fenvinia.ui.screens

import me.norderio.fenvinia.data.models.WatchHistoryItem

private class HistoryItemsKey(
    private val key: (item: WatchHistoryItem) -> Any,
    private val items: List<WatchHistoryItem>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
