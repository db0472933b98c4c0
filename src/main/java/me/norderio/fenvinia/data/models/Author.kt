/*
 * Serializable author with a required id and name; both URL fields default to null and the offline
 * flag defaults to false.
 */
package me.norderio.fenvinia.data.models

import kotlinx.serialization.Serializable

@Serializable
data class Author(
    val id: Long,
    val name: String,
    val avatar_url: String? = null,
    val site_url: String? = null,
    val is_allowed_offline: Boolean = false
)
