/*
 * Serializable record of three required strings (title, url, type), none with defaults, so each
 * must be present to decode.
 */
package me.norderio.fenvinia.data.models

import kotlinx.serialization.Serializable

@Serializable
data class SponsorBlockVideoInfo(
    val title: String,
    val url: String,
    val type: String
)
