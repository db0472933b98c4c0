/*
 * Serializable studio record whose tv_list key may be absent, leaving tvList null.
 */
package me.norderio.fenvinia.data.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Studio(
    val id: Long,
    @SerialName("tv_list")
    val tvList: String? = null,
    val name: String
)
