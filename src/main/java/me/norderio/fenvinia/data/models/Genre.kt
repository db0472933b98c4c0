/*
 * Serializable genre record; its id may be absent and defaults to null.
 */
package me.norderio.fenvinia.data.models

import kotlinx.serialization.Serializable

@Serializable
data class Genre(
    val id: Int? = null,
    val name: String,
)
