/*
 * Decodes one page of videos from JSON together with its paging state.
 */
package me.norderio.fenvinia.data.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only has_next and results must be present; otherwise next and previous become null, page becomes
 * 1 and per_page becomes 20.
 */
@Serializable
data class ChannelVideosResponse(
    @SerialName("has_next")
    val hasNext: Boolean,
    val next: String? = null,
    val previous: String? = null,
    val page: Int = 1,
    @SerialName("per_page")
    val perPage: Int = 20,
    val results: List<@Serializable(with = VideoSerializer::class) Video>
)
