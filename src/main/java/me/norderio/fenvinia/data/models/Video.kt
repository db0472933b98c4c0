/*
 * Holds one video or audio item: its text, links, duration, timestamps, optional author, rating
 * and category, a hit count, and paid and adult flags.
 */
package me.norderio.fenvinia.data.models

import kotlinx.serialization.Serializable

/**
 * Encoding and decoding go through VideoSerializer instead of generated serialization code.
 */
@Serializable(with = VideoSerializer::class)
data class Video(
    val id: String,
    val title: String,
    val description: String,
    val thumbnail_url: String,
    val video_url: String,
    val duration: Int,
    val is_audio: Boolean = false,
    val created_ts: String,
    val publication_ts: String? = null,
    val picture_url: String? = null,
    val preview_url: String? = null,
    val author: Author? = null,
    val pg_rating: PgRating? = null,
    val category: Category? = null,
    val hits: Int = 0,
    val is_paid: Boolean = false,
    val is_adult: Boolean = false
)
