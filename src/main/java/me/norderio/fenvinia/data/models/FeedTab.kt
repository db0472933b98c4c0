package me.norderio.fenvinia.data.models

import kotlinx.serialization.Serializable

/**
 * One tab of the feed with the resources (chips) it holds.
 */
@Serializable
data class FeedTab(
    val id: Int = 0,
    val name: String = "",
    val resources: List<FeedResource> = emptyList()
)
