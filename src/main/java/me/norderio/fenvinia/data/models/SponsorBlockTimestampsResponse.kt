/*
 * Serializable wrapper whose timestamps list decodes each element as a SponsorBlockSegment.
 */
package me.norderio.fenvinia.data.models

import kotlinx.serialization.Serializable

@Serializable
data class SponsorBlockTimestampsResponse(
    val timestamps: List<SponsorBlockSegment>
)
