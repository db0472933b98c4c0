/*
 * Decodes a comment author's profile from JSON, mapping snake_case keys to camelCase properties.
 */
package me.norderio.fenvinia.data.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * No field has a default, so JSON that lacks any of these keys fails to decode.
 */
@Serializable
data class CommentUser(
    val id: Long,
    val name: String,
    @SerialName("site_url")
    val siteUrl: String,
    @SerialName("avatar_url")
    val avatarUrl: String,
    @SerialName("is_official")
    val isOfficial: Boolean
)
