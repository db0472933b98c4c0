/*
 * Describes one feed entry decoded by kotlinx.serialization, keeping JSON key names as property
 * names except object_id, which maps to objectId.
 */
package me.norderio.fenvinia.data.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Only id, name, object_id, order_number and url must be present; every other key may be missing
 * and then becomes null or false, while extra_params keeps its values as raw JSON.
 */
@Serializable
data class FeedResource(
    val id: Int,
    val name: String,
    @SerialName("object_id") val objectId: String,
    val order_number: Int,
    val url: String,
    val extra_params: Map<String, JsonElement>? = null,
    val created_ts: String? = null,
    val content_type: ContentType? = null,
    val description: String? = null,
    val images: List<String>? = null,
    val inline_widget: Boolean = false,
    val site_url: String? = null,
    val playlist_name: String? = null,
    val can_subscribe: Boolean = false,
    val subscribers_count: Int? = null,
    val is_hiddable: Boolean = false
)
