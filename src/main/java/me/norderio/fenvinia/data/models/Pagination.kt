/*
 * Serializable offset, limit and total counts, all three required when decoded.
 */
package me.norderio.fenvinia.data.models

import kotlinx.serialization.Serializable

@Serializable
data class Pagination(
    val offset: Int,
    val limit: Int,
    val total: Int,
)
