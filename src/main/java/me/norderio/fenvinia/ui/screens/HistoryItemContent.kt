/*
 * Renders one watch-history row in a lazy list, and a click reports that item's video id together
 * with its stored position.
 */
package me.norderio.fenvinia.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import me.norderio.fenvinia.data.models.WatchHistoryItem

@Suppress("FunctionName")
internal class HistoryItemContent(
    private val items: List<WatchHistoryItem>,
    private val onVideoClick: (videoId: String, positionMs: Int) -> Unit
) {
    @Composable
    fun invoke(scope: LazyItemScope, i: Int) {
        // An index outside the captured list throws, so the item count given to the lazy list must
        // match this list.
        val item = items[i]
        HistoryVideoCard(
            item = item,
            onClick = { onVideoClick(item.video.id, item.position) }
        )
    }
}
