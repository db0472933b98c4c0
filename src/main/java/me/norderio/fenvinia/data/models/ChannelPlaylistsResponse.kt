/*
 * Decodes one page of playlist results with its paging fields from JSON.
 */
package me.norderio.fenvinia.data.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * If page or per_page is absent they become 1 and 20, but has_next and results must be present.
 */
@Serializable
data class ChannelPlaylistsResponse(
    @SerialName("has_next") val hasNext: Boolean,
    val next: String? = null,
    val previous: String? = null,
    val page: Int = 1,
    @SerialName("per_page") val perPage: Int = 20,
    val results: List<Playlist>
)
