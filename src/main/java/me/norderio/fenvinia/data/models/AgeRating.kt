/*
 * Serializable age rating: a numeric age plus an optional logo that stays null when it is absent.
 */
package me.norderio.fenvinia.data.models

import kotlinx.serialization.Serializable

@Serializable
data class AgeRating(
    val age: Int,
    val logo: String? = null
)
