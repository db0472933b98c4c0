/*
 * Holds one decoded JSON page of channel projects and the data needed to page through them.
 */
package me.norderio.fenvinia.data.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only has_next and results must be present in the JSON; other missing keys take their defaults.
 */
@Serializable
data class ChannelProjectsResponse(
    @SerialName("has_next") val hasNext: Boolean,
    val next: String? = null,
    val previous: String? = null,
    val page: Int = 1,
    @SerialName("per_page") val perPage: Int = 20,
    val results: List<ChannelProject>,
)
