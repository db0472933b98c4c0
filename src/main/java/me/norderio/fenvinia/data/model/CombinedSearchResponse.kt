package me.norderio.fenvinia.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One page of a combined search: videos, playlists or channels in one list.
 */
@Serializable
data class CombinedSearchResponse(
    @SerialName("has_next")
    val hasNext: Boolean = false,
    val results: List<CombinedSearchItem> = emptyList()
)
