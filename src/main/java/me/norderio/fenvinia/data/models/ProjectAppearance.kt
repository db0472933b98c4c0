/*
 * Serializable model of a project's optional cover image, avatar image and bgcolor strings.
 */
package me.norderio.fenvinia.data.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each field defaults to null, so JSON with absent keys still decodes.
 */
@Serializable
data class ProjectAppearance(
    @SerialName("cover_image")
    val coverImage: String? = null,
    @SerialName("avatar_image")
    val avatarImage: String? = null,
    val bgcolor: String? = null
)
