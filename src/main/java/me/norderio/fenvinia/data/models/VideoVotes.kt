/*
 * Serializable pair of positive and negative vote counts for a video.
 */
package me.norderio.fenvinia.data.models

import kotlinx.serialization.Serializable

@Serializable
data class VideoVotes(
    val positive: Int,
    val negative: Int,
)
