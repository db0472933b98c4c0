/*
 * Holds one video entry from a search response, decoded by kotlinx.serialization, with snake_case
 * input keys mapped to camelCase properties through SerialName.
 */
package me.norderio.fenvinia.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding fails if id, title, description, content_type or thumbnail_url is missing; any other
 * absent key falls back to null, zero or false.
 */
@Serializable
data class SearchVideoResult(
    val id: String,
    val title: String,
    val description: String,
    @SerialName("content_type") val contentType: String,
    val author: SearchVideoAuthor? = null,
    val duration: Int = 0,
    val hits: Int = 0,
    val category: SearchVideoCategory? = null,
    @SerialName("pg_rating") val pgRating: SearchPgRating? = null,
    @SerialName("thumbnail_url") val thumbnailUrl: String,
    @SerialName("video_url") val videoUrl: String? = null,
    @SerialName("is_official") val isOfficial: Boolean = false,
    @SerialName("created_ts") val createdTs: String? = null,
    @SerialName("publication_ts") val publicationTs: String? = null,
)
