/*
 * Holds one page of watch history decoded with kotlinx.serialization: paging fields and two
 * separate item lists.
 */
package me.norderio.fenvinia.data.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so JSON missing any key still decodes, falling back to page 1 of 1
 * with empty lists; snake_case keys map through SerialName.
 */
@Serializable
data class WatchHistoryResponse(
    @SerialName("has_next") val hasNext: Boolean = false,
    val next: String? = null,
    val previous: String? = null,
    val page: Int = 1,
    @SerialName("num_pages") val numPages: Int = 1,
    @SerialName("per_page") val perPage: Int = 1,
    val detail: String = "",
    val results: List<WatchHistoryItem> = emptyList(),
    @SerialName("watched_results") val watchedResults: List<WatchHistoryItem> = emptyList()
)
