/*
 * Decodes a comments JSON object with kotlinx.serialization, mapping the snake_case keys
 * comments_count and has_next onto camelCase properties.
 */
package me.norderio.fenvinia.data.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CommentsResponse(
    @SerialName("comments_count") val commentsCount: Int,
    @SerialName("has_next") val hasNext: Boolean,
    val results: List<Comment>
)
