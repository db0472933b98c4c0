/*
 * Serializable holder of HLS streams, where a missing hls key decodes as an empty list.
 */
package me.norderio.fenvinia.data.models

import kotlinx.serialization.Serializable

@Serializable
data class LiveStreams(
    val hls: List<HlsStream> = emptyList()
)
