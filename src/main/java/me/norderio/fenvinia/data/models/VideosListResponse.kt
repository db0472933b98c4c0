package me.norderio.fenvinia.data.models

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so an empty object decodes; each result uses VideoSerializer.
 */
@Serializable
data class VideosListResponse(
    val has_next: Boolean = false,
    val next: String? = null,
    val results: List<@Serializable(with = VideoSerializer::class) Video> = emptyList(),
)
