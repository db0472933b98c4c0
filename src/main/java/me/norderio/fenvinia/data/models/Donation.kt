/*
 * Donation link; ChannelAboutContent skips entries without a url.
 */
package me.norderio.fenvinia.data.models

import kotlinx.serialization.Serializable

@Serializable
data class Donation(
    val name: String? = null,
    val url: String? = null
)
