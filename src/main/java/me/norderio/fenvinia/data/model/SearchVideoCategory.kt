/*
 * Serializable category record with id, name and a URL stored under the category_url key.
 */
package me.norderio.fenvinia.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SearchVideoCategory(
    val id: Int,
    val name: String,
    @SerialName("category_url") val categoryUrl: String
)
