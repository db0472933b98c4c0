/*
 * Decodes a JSON object whose keys, such as app_label, match the property names without renaming.
 */
package me.norderio.fenvinia.data.models

import kotlinx.serialization.Serializable

@Serializable
data class ContentType(
    val id: Int,
    val app_label: String,
    val model: String
)
