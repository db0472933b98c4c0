/*
 * Holds one feed, with its tabs and display flags, decoded or encoded by kotlinx.serialization.
 */
package me.norderio.fenvinia.data.models

import kotlinx.serialization.Serializable

/**
 * Only id, slug and name must appear when decoding; a missing key for any other property falls
 * back to its default.
 */
@Serializable
data class Feed(
    val id: Int,
    val slug: String,
    val name: String,
    val tabs: List<FeedTab> = emptyList(),
    val name_displayed: Boolean = false,
    val description: String? = null,
    val counter_label: String? = null,
    val ab_test_code: String? = null,
    val created_ts: String? = null,
    val allow_popup: Boolean = false,
    val show_sharing_card: Boolean = false,
    val url: String? = null
)
