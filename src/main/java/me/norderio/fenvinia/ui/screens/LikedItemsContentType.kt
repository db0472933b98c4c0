/*
 * Turns a per-video content-type function into an index-based one for the list, reading each index
 * from the captured list.
 */
package me.norderio.fenvinia.ui.screens

import me.norderio.fenvinia.data.models.Video

private class LikedItemsContentType(
    private val contentType: (item: Video) -> Any?,
    private val items: List<Video>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
