/*
 * Holds one decoded JSON reply describing a release, with snake_case keys mapped to properties
 * through @SerialName.
 */
package me.norderio.fenvinia.ui.screens.settings

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding fails when build_code is missing, while every other absent field stays null.
 */
@Serializable
data class OtaLatestResponse(
    @SerialName("alternative_url") val alternativeUrl: String? = null,
    @SerialName("build_code") val buildCode: String,
    val description: String? = null,
    @SerialName("download_url") val downloadUrl: String? = null,
    val name: String? = null,
    @SerialName("uploaded_at") val uploadedAt: String? = null,
    val version: String? = null
)
