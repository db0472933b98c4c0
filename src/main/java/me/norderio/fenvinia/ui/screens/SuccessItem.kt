/*
 * Draws one lazy-list entry as a ResourceChip. The chip is marked selected when its URL equals
 * selectedResourceUrl, and a click passes that URL to onResourceClick.
 */
package me.norderio.fenvinia.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import me.norderio.fenvinia.data.models.FeedResource

private class SuccessItem(
    private val items: List<Any?>,
    private val selectedResourceUrl: String?,
    private val onResourceClick: (String) -> Unit,
) {

    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // Throws ClassCastException if the item at this index is not a FeedResource.
        val resource = items[index] as FeedResource
        val selected = resource.url == selectedResourceUrl
        // Because remember is keyed on the callback and the resource, the chip gets the same
        // lambda until either one changes.
        val onClick = remember(onResourceClick, resource) {
            {
                onResourceClick(resource.url)
            }
        }

        ResourceChip(
            resource = resource,
            isSelected = selected,
            onClick = onClick,
        )
    }
}
