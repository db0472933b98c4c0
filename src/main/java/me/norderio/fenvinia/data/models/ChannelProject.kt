/*
 * Decodes a project record from JSON, where id, name and absolute_url are required and image may
 * be absent.
 */
package me.norderio.fenvinia.data.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ChannelProject(
    val id: Long,
    val name: String,
    @SerialName("absolute_url") val absoluteUrl: String,
    val image: String? = null
)
