/*
 * Holds one decoded page of videos and its paging fields.
 */
package me.norderio.fenvinia.data.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class VideosListResponse(
    @SerialName("has_next") val hasNext: Boolean = false,
    val next: String? = null,
    val results: List<@Serializable(with = VideoSerializer::class) Video> = emptyList(),
)
