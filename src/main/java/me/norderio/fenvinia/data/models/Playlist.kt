/*
 * Holds one playlist as read from or written to JSON through kotlinx.serialization, with
 * @SerialName mapping the snake_case keys onto Kotlin properties.
 */
package me.norderio.fenvinia.data.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When the input lacks author_sort_order or any of the three boolean keys, decoding uses the
 * defaults of null or false. Both timestamps stay unparsed strings.
 */
@Serializable
data class Playlist(
    val id: Long,
    val title: String,
    @SerialName("videos_count") val videosCount: Int,
    @SerialName("created_ts") val createdTs: String,
    @SerialName("last_modified_ts") val lastModifiedTs: String,
    @SerialName("thumbnail_url") val thumbnailUrl: String,
    @SerialName("author_sort_order") val authorSortOrder: String? = null,
    val author: PlaylistAuthor,
    @SerialName("is_official") val isOfficial: Boolean = false,
    @SerialName("kind_sign_for_user") val kindSignForUser: Boolean = false,
    @SerialName("is_reborn_channel") val isRebornChannel: Boolean = false
)
