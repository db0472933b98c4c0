/*
 * Describes one channel as decoded from serialized data, with SerialName mapping snake_case keys
 * onto the properties.
 */
package me.norderio.fenvinia.data.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding requires only id and name; absent keys take their defaults, and both timestamps stay
 * unparsed strings.
 */
@Serializable
data class ChannelInfo(
    val id: Long,
    val name: String,
    val description: String? = null,
    @SerialName("is_official")
    val isOfficial: Boolean = false,
    @SerialName("video_count")
    val videoCount: Int = 0,
    val hits: Long = 0L,
    val appearance: ChannelAppearance? = null,
    @SerialName("subscribers_count")
    val subscribersCount: Int = 0,
    @SerialName("avatar_url")
    val avatarUrl: String? = null,
    @SerialName("date_joined")
    val dateJoined: String? = null,
    @SerialName("last_update_ts")
    val lastUpdateTs: String? = null,
)
