/*
 * Pairs a video, decoded through VideoSerializer, with a score that defaults to 0 and an optional
 * source.
 */
package me.norderio.fenvinia.data.models

import kotlinx.serialization.Serializable

@Serializable
data class VideoRecommendation(
    @Serializable(with = VideoSerializer::class)
    val video: Video,
    val score: Int = 0,
    val source: String? = null
)
