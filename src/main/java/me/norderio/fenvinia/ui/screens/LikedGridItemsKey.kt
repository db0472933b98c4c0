/*
 * Turns a per-video key function into an index-based one for the grid, resolving each index to its
 * video.
 */
package me.norderio.fenvinia.ui.screens

import me.norderio.fenvinia.data.models.Video

private class LikedGridItemsKey(
    private val key: (item: Video) -> Any,
    private val items: List<Video>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
