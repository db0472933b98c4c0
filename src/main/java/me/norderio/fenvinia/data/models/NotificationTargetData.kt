/*
 * Describes a notification target decoded with kotlinx.serialization; every field is nullable and
 * defaults to null, so missing keys decode without error.
 */
package me.norderio.fenvinia.data.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only three properties take snake_case keys through SerialName; the rest use their own names.
 */
@Serializable
data class NotificationTargetData(
    val link: String? = null,
    val name: String? = null,
    @SerialName("bell_msg_id") val bellMsgId: String? = null,

    // Поле для картинки
    val picture: String? = null,

    val text: String? = null,
    val title: String? = null,

    // Поля для видео
    @SerialName("video_name") val videoName: String? = null,
    @SerialName("video_thumbnail") val videoThumbnail: String? = null,
)
