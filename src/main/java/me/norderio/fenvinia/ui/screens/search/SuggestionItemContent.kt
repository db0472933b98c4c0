/*
 * Renders the entry at a given index by casting it to a suggestion and passing it to
 * SuggestionItem with a bound click action.
 */
package me.norderio.fenvinia.ui.screens.search

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import me.norderio.fenvinia.data.model.SearchSuggestion

/**
 * Контент одного элемента списка подсказок.
 */
internal class SuggestionItemContent(
    private val items: List<Any>,
    private val onSuggestionClick: (SearchSuggestion) -> Unit,
) {

    @Composable
    fun LazyItemScope.invoke(index: Int) {
        // The cast throws if the entry at index is not a SearchSuggestion, so items must hold only
        // suggestions.
        val suggestion = items[index] as SearchSuggestion
        SuggestionItem(
            suggestion = suggestion,
            onClick = remember(onSuggestionClick, suggestion) {
                SuggestionClickAction(
                    onSuggestionClick = onSuggestionClick,
                    suggestion = suggestion,
                )
            },
        )
    }
}
