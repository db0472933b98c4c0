/*
 * A serializable record that pairs a numeric id with a name and a title.
 */
package me.norderio.fenvinia.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ChannelType(
    val id: Int,
    val name: String,
    val title: String
)
