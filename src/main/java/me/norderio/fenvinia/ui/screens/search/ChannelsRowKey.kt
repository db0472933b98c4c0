/*
 * Turns a per-item key function into an index-based one, so each row's key comes from its channel.
 */
package me.norderio.fenvinia.ui.screens.search

import me.norderio.fenvinia.data.model.CombinedSearchItem

private class ChannelsRowKey(
    private val key: (Any?) -> Any,
    private val items: List<CombinedSearchItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
