/*
 * Both levels default to null, so an answer missing either key still decodes, and callers must
 * check both.
 */
package me.norderio.fenvinia.data.models

import kotlinx.serialization.Serializable

/**
 * The feed endpoint's answer; a missing feed comes without result.
 */
@Serializable
data class FeedResponse(
    val result: FeedResult? = null
)

@Serializable
data class FeedResult(
    val feed: Feed? = null
)
