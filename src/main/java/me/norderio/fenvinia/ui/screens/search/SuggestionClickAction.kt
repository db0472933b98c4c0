/*
 * Binds one suggestion to a click callback, giving a no-argument action that passes that
 * suggestion each time it is invoked.
 */
package me.norderio.fenvinia.ui.screens.search

import me.norderio.fenvinia.data.model.SearchSuggestion

internal class SuggestionClickAction(
    private val onSuggestionClick: (SearchSuggestion) -> Unit,
    private val suggestion: SearchSuggestion,
) : () -> Unit {

    override fun invoke() {
        onSuggestionClick(suggestion)
    }
}
