/*
 * Age rating: age decodes to 0 when absent, logo optional.
 */
package me.norderio.fenvinia.data.models

import kotlinx.serialization.Serializable

@Serializable
data class PgRating(
    val age: Int = 0,
    val logo: String? = null
)
