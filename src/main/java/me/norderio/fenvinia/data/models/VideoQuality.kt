/*
 * All three string properties lack defaults, so decoding requires each key to be present.
 */
package me.norderio.fenvinia.data.models

import kotlinx.serialization.Serializable

@Serializable
data class VideoQuality(
    val label: String,
    val url: String,
    val resolution: String
)
