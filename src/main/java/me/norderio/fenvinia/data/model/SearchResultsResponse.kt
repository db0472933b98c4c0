/*
 * Carries one page of video search results decoded from JSON, plus paging fields.
 */
package me.norderio.fenvinia.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only next and previous may be absent from the JSON; they default to null.
 */
@Serializable
data class SearchResultsResponse(
    val count: Int,
    @SerialName("has_next")
    val hasNext: Boolean,
    val next: String? = null,
    val previous: String? = null,
    @SerialName("current_page")
    val currentPage: Int,
    val results: List<SearchVideoResult>
)
