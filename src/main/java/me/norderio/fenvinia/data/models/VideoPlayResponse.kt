/*
 * Carries a serializable video play response; every property has a default, so missing keys decode
 * as null, or zero for duration.
 */
package me.norderio.fenvinia.data.models

import kotlinx.serialization.Serializable

@Serializable
data class VideoPlayResponse(
    val title: String? = null,
    val description: String? = null,
    val author: Author? = null,
    val video_balancer: VideoBalancer? = null,
    val live_streams: LiveStreams? = null,
    val duration: Int = 0,
    val captions: List<Caption>? = null
)
