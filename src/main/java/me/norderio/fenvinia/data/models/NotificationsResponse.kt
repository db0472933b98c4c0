/*
 * Holds one decoded page of notifications with paging flags and the unread count, mapping
 * snake_case JSON keys onto Kotlin properties.
 */
package me.norderio.fenvinia.data.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field except next must be present when decoding; a missing next becomes null.
 */
@Serializable
data class NotificationsResponse(
    @SerialName("bell_marker")
    val bellMarker: Boolean,
    @SerialName("has_next")
    val hasNext: Boolean,
    val next: String? = null,
    @SerialName("per_page")
    val perPage: Int,
    val results: List<Notification>,
    @SerialName("unread_count")
    val unreadCount: Int,
)
