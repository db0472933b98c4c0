/*
 * Serializable author record: avatarUrl and siteUrl read and write the snake_case keys avatar_url
 * and site_url.
 */
package me.norderio.fenvinia.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SearchVideoAuthor(
    val id: Int,
    val name: String,
    @SerialName("avatar_url") val avatarUrl: String,
    @SerialName("site_url") val siteUrl: String
)
