/*
 * Describes one subscribable channel as decoded from a JSON payload, with snake_case keys mapped
 * to Kotlin properties through SerialName.
 */
package me.norderio.fenvinia.data.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Seven properties have no default, so decoding throws if their keys are missing, while the rest
 * fall back to null, false or zero; type stays a raw JsonElement so any JSON shape is accepted
 * there.
 */
@Serializable
data class SubscriptionChannel(
    val id: Long,
    val name: String,
    val description: String? = null,
    @SerialName("can_subscribe") val canSubscribe: Boolean,
    val type: JsonElement? = null,
    val picture: String? = null,
    @SerialName("absolute_url") val absoluteUrl: String,
    val icon: String? = null,
    val content: String,
    @SerialName("view_url") val viewUrl: String,
    @SerialName("subscription_url") val subscriptionUrl: String,
    @SerialName("user_channel_image") val userChannelImage: String? = null,
    @SerialName("is_original_content") val isOriginalContent: Boolean = false,
    @SerialName("is_reborn_channel") val isRebornChannel: Boolean = false,
    @SerialName("video_count") val videoCount: Int = 0,
    @SerialName("subscribers_count") val subscribersCount: Int = 0,
    @SerialName("is_official") val isOfficial: Boolean = false,
    @SerialName("last_updated_ts") val lastUpdatedTs: String? = null
)
