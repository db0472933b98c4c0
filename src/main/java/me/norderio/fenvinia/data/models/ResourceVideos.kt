/*
 * A resource's page of videos. Absent fields decode as an empty final page, and each result is
 * parsed with VideoSerializer.
 */
package me.norderio.fenvinia.data.models

import kotlinx.serialization.Serializable

@Serializable
data class ResourceVideos(
    val resourceId: Int,
    val has_next: Boolean = false,
    val next: String? = null,
    val results: List<@Serializable(with = VideoSerializer::class) Video> = emptyList()
)
