/*
 * Renders the search result at a given index as a video or playlist entry, picked by the item's
 * resolved content type, and routes its click to the matching callback.
 */
package me.norderio.fenvinia.ui.screens.search

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import me.norderio.fenvinia.data.model.CombinedSearchItem

internal class SearchResultsItem(
    private val items: List<CombinedSearchItem>,
    private val onVideoClick: (String) -> Unit,
    private val onPlaylistClick: (String, String) -> Unit,
) {
    @Composable
    fun Content(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // Any type other than "video" or "playlist" renders nothing, and so does an item of either
        // kind whose id is null.
        when (item.resolveContentType()) {
            "video" -> {
                item.id?.let { videoId ->
                    SearchVideoResultItem(item = item, onClick = { onVideoClick(videoId) })
                }
            }

            "playlist" -> {
                // A playlist without a title still opens; the callback then gets the fixed
                // fallback label in place of the name.
                item.id?.let { playlistId ->
                    SearchPlaylistResultItem(
                        item = item,
                        onClick = { onPlaylistClick(playlistId, item.title ?: "Плейлист") })
                }
            }
        }
    }
}
