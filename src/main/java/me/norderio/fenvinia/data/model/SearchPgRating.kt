/*
 * Age rating in search results: age is 0 when absent, and the logo is optional.
 */
package me.norderio.fenvinia.data.model

import kotlinx.serialization.Serializable

@Serializable
data class SearchPgRating(
    val age: Int = 0,
    val logo: String? = null
)
