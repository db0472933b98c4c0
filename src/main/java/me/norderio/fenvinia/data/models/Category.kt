/*
 * Serializable category record holding an id, a name and an optional URL.
 */
package me.norderio.fenvinia.data.models

import kotlinx.serialization.Serializable

/**
 * A missing category_url in decoded input falls back to null.
 */
@Serializable
data class Category(
    val id: Int,
    val category_url: String? = null,
    val name: String
)
