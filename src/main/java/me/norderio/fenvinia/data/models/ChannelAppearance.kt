/*
 * Holds a channel's look and donation settings as decoded from serialized data, keeping images,
 * flags, donations and links as plain values.
 */
package me.norderio.fenvinia.data.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization treats each key as optional: a missing
 * string stays null, a missing flag false and a missing donation list empty, while SerialName maps
 * the snake_case keys onto the camelCase properties.
 */
@Serializable
data class ChannelAppearance(
    val bgcolor: String? = null,
    val image: String? = null,
    @SerialName("default_image") val defaultImage: String? = null,
    @SerialName("cover_image") val coverImage: String? = null,
    @SerialName("avatar_image") val avatarImage: String? = null,
    val donations: List<Donation> = emptyList(),
    @SerialName("kind_sign_for_user") val kindSignForUser: Boolean = false,
    @SerialName("is_reborn_channel") val isRebornChannel: Boolean = false,
    @SerialName("default_video_description") val defaultVideoDescription: String? = null,
    @SerialName("is_ten_thousand") val isTenThousand: Boolean = false,
    @SerialName("is_ten_thousand_url") val isTenThousandUrl: String? = null,
    @SerialName("is_channel_donate_allowed") val isChannelDonateAllowed: Boolean = false,
    @SerialName("is_livestream_donate_allowed") val isLivestreamDonateAllowed: Boolean = false,
    @SerialName("short_url") val shortUrl: String? = null,
    @SerialName("channel_type") val channelType: String? = null
)
