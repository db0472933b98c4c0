/*
 * Turns a per-video span function, written as a LazyGridItemSpanScope extension, into an
 * index-based one.
 */
package me.norderio.fenvinia.ui.screens

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import me.norderio.fenvinia.data.models.Video

private class LikedGridItemsSpan(
    private val span: LazyGridItemSpanScope.(item: Video) -> GridItemSpan,
    private val items: List<Video>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * The item is looked up by index and the span function runs with the scope the grid supplies.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, items[index])
}
