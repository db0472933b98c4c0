/*
 * Serializable watch-history entry holding a position, a video, and modified and created strings.
 */
package me.norderio.fenvinia.data.models

import kotlinx.serialization.Serializable

/**
 * The video field is encoded through VideoSerializer rather than a generated serializer.
 */
@Serializable
data class WatchHistoryItem(
    val position: Int,
    @Serializable(with = VideoSerializer::class)
    val video: Video,
    val modified: String,
    val created: String
)
