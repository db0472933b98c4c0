/*
 * Pairs an optional m3u8 string with an optional default one; each is null when absent.
 */
package me.norderio.fenvinia.data.models

import kotlinx.serialization.Serializable

@Serializable
data class VideoBalancer(
    val m3u8: String? = null,
    val default: String? = null
)
