/*
 * Serializable model of a project's channel with id, name, link and optional avatar image.
 */
package me.norderio.fenvinia.data.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding needs channel_id, name and link; only avatar_image may be absent.
 */
@Serializable
data class ProjectChannel(
    @SerialName("channel_id")
    val channelId: Long,
    val name: String,
    val link: String,
    @SerialName("avatar_image")
    val avatarImage: String? = null
)
