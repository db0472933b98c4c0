package me.norderio.fenvinia.ui.screens

import me.norderio.fenvinia.data.models.WatchHistoryItem

// Default content type: every history item shares the same (null) type.
internal object HistoryItemsNoKey : (WatchHistoryItem) -> Any? {
    /**
     * The item argument is ignored, so every row can reuse any other row's composition.
     */
    override fun invoke(item: WatchHistoryItem): Any? = null
}
