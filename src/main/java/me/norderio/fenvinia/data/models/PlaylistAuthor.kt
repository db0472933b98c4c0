/*
 * Decodes a playlist author from JSON, mapping the snake_case avatar_url and site_url keys onto
 * camelCase properties.
 */
package me.norderio.fenvinia.data.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PlaylistAuthor(
    val id: Long,
    val name: String,
    @SerialName("avatar_url") val avatarUrl: String,
    @SerialName("site_url") val siteUrl: String,
)
