/*
 * A payload with no items field deserializes to an empty list.
 */
package me.norderio.fenvinia.data.model

import kotlinx.serialization.Serializable

@Serializable
data class SearchSuggestionsResponse(
    val items: List<SearchSuggestion> = emptyList()
)
