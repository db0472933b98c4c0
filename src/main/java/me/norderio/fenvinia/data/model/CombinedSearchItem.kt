/*
 * Models one search result that may be a video, playlist or channel, so every field is optional
 * with a null or false default; SerialName maps the snake_case JSON keys. resolveContentType names
 * the kind, using content_type when sent and otherwise inferring it from the fields present.
 */
package me.norderio.fenvinia.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CombinedSearchItem(
    @SerialName("content_type")
    val contentType: String? = null,
    @Serializable(with = FlexibleIdSerializer::class)
    val id: String? = null,
    val title: String? = null,
    val description: String? = null,
    val author: SearchVideoAuthor? = null,
    val duration: Int? = null,
    val hits: Int? = null,
    val category: SearchVideoCategory? = null,
    @SerialName("thumbnail_url")
    val thumbnailUrl: String? = null,
    @SerialName("video_url")
    val videoUrl: String? = null,
    @SerialName("is_official")
    val isOfficial: Boolean = false,
    @SerialName("created_ts")
    val createdTs: String? = null,
    @SerialName("videos_count")
    val videosCount: Int? = null,
    @SerialName("last_modified_ts")
    val lastModifiedTs: String? = null,
    val name: String? = null,
    val picture: String? = null,
    val icon: String? = null,
    @SerialName("absolute_url")
    val absoluteUrl: String? = null,
    @SerialName("video_count")
    val videoCount: Int? = null,
    @SerialName("subscribers_count")
    val subscribersCount: Int? = null,
    @SerialName("can_subscribe")
    val canSubscribe: Boolean? = null,
    val type: ChannelType? = null,
    @SerialName("is_reborn_channel")
    val isRebornChannel: Boolean = false
) {
    /** Returns the declared content type, or infers it from the fields that are present. */
    fun resolveContentType(): String {
        // An explicit content_type wins even when other fields suggest a different kind.
        if (contentType != null) return contentType
        return when {
            // Branches are tried in order, so name, subscribersCount and type together mean
            // channel even if duration is also set.
            name != null && subscribersCount != null && type != null -> "channel"
            // An item with both videosCount and duration falls through to video.
            videosCount != null && duration == null -> "playlist"
            duration != null || videoUrl != null -> "video"
            // A bare name counts as channel; with none of these fields the result is unknown.
            name != null -> "channel"
            else -> "unknown"
        }
    }
}
