/*
 * Holds one subscription record decoded from snake_case JSON, where SerialName binds each renamed
 * key to a camelCase property and timestamps stay as unparsed strings.
 */
package me.norderio.fenvinia.data.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only notify_user may be missing from the input, in which case it falls back to false; the JSON
 * key object fills channel.
 */
@Serializable
data class Subscription(
    val id: Long,
    @SerialName("content_type") val contentType: ContentType,
    @SerialName("object_id") val objectId: Long,
    val user: Long,
    @SerialName("created_ts") val createdTs: String,
    @SerialName("last_updated_ts") val lastUpdatedTs: String,
    @SerialName("subscription_type") val subscriptionType: String,
    @SerialName("notify_user") val notifyUser: Boolean = false,
    @SerialName("object") val channel: SubscriptionChannel,
    @SerialName("is_banned") val isBanned: Boolean,
    @SerialName("is_deleted") val isDeleted: Boolean,
)
