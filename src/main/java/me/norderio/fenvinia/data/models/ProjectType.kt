/*
 * Serializable record pairing a numeric id with a name and a display title.
 */
package me.norderio.fenvinia.data.models

import kotlinx.serialization.Serializable

@Serializable
data class ProjectType(
    val id: Int,
    val name: String,
    val title: String
)
