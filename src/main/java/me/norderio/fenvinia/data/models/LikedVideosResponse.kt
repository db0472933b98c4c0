/*
 * Serializable model for one page of liked videos: paging flags, optional cursors and reaction
 * ids, and the page's Video results, with snake_case JSON keys mapped through SerialName.
 */
package me.norderio.fenvinia.data.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding fails when has_next, has_previous, per_page or results is absent, because only the
 * nullable fields have defaults.
 */
@Serializable
data class LikedVideosResponse(
    @SerialName("has_next") val hasNext: Boolean,
    val next: String? = null,
    @SerialName("has_previous") val hasPrevious: Boolean,
    val previous: String? = null,
    @SerialName("per_page") val perPage: Int,
    @SerialName("last_reaction_id") val lastReactionId: Long? = null,
    @SerialName("first_reaction_id") val firstReactionId: Long? = null,
    val results: List<Video>
)
