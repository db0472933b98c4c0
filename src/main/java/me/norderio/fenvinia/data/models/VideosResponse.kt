/*
 * Maps string keys to ResourceVideos; result stays null when absent from the input.
 */
package me.norderio.fenvinia.data.models

import kotlinx.serialization.Serializable

@Serializable
data class VideosResponse(
    val result: Map<String, ResourceVideos>? = null,
)
