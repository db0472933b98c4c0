/*
 * Serializable request body for saving a start-to-end video segment, with its type and the video's
 * title, URL and type.
 */
package me.norderio.fenvinia.data.models

import kotlinx.serialization.Serializable

@Serializable
data class SponsorBlockSaveRequest(
    val start: Float,
    val end: Float,
    val type: String,
    val videoTitle: String,
    val videoUrl: String,
    val videoType: String,
)
