/*
 * Holds one notification record for kotlinx.serialization, mapping the snake_case JSON keys onto
 * Kotlin properties through @SerialName.
 */
package me.norderio.fenvinia.data.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property is non-null and has no default, so decoding throws if any listed key is missing
 * or null in the input.
 */
@Serializable
data class Notification(
    @SerialName("created_ts")
    val createdTs: String,
    @SerialName("notification_type")
    val notificationType: String,
    @SerialName("target_data")
    val targetData: NotificationTargetData,
    @SerialName("target_id")
    val targetId: String,
    @SerialName("target_specifier")
    val targetSpecifier: String,
    @SerialName("target_type")
    val targetType: String,
    @SerialName("task_id")
    val taskId: Long,
    @SerialName("user_reason")
    val userReason: String,
    @SerialName("user_reason_id")
    val userReasonId: Long,
    @SerialName("was_read")
    val wasRead: Boolean,
    @SerialName("action_type_id")
    val actionTypeId: Int,
    @SerialName("route_id")
    val routeId: Int
)
