/*
 * Holds one comment decoded with kotlinx.serialization, mapping snake_case JSON keys onto
 * camelCase properties and nesting its author, and an optional second user, as CommentUser
 * objects.
 */
package me.norderio.fenvinia.data.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Any field without a default must be present in the input or decoding fails. editedTsReal,
 * parentId, parentMessage, broId and broUser become null when absent, and message becomes an empty
 * string.
 */
@Serializable
data class Comment(
    val id: String,
    val text: String,
    @SerialName("video_id") val videoId: String,
    @SerialName("created_ts") val createdTs: String,
    @SerialName("created_ts_real") val createdTsReal: Long,
    @SerialName("updated_ts_real") val updatedTsReal: Long,
    @SerialName("edited_ts_real") val editedTsReal: Long? = null,
    @SerialName("parent_id") val parentId: String? = null,
    @SerialName("parent_message") val parentMessage: String? = null,
    @SerialName("bro_id") val broId: String? = null,
    val user: CommentUser,
    @SerialName("bro_user") val broUser: CommentUser? = null,
    @SerialName("replies_number") val repliesNumber: Int,
    @SerialName("likes_number") val likesNumber: Int,
    @SerialName("dislikes_number") val dislikesNumber: Int,
    val state: Int,
    @SerialName("is_deleted") val isDeleted: Boolean,
    @SerialName("is_pinned") val isPinned: Boolean,
    @SerialName("is_parent") val isParent: Boolean,
    @SerialName("author_replied") val authorReplied: Boolean,
    @SerialName("current_user_liked") val currentUserLiked: Boolean,
    @SerialName("current_user_disliked") val currentUserDisliked: Boolean,
    val message: String = ""
)
