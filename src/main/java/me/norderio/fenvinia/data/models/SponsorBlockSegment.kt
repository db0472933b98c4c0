/*
 * Serializable record of one segment's start and end; type defaults to "skip" when omitted.
 */
package me.norderio.fenvinia.data.models

import kotlinx.serialization.Serializable

@Serializable
data class SponsorBlockSegment(
    val start: Float,
    val end: Float,
    val type: String = "skip"
)
