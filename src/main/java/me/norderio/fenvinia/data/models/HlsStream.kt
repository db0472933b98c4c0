/*
 * Serializable HLS stream entry: a URL plus video, audio and DVR flags, each with a default used
 * when omitted.
 */
package me.norderio.fenvinia.data.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class HlsStream(
    val url: String,
    val is_video: Boolean = true,
    val is_audio: Boolean = true,
    val is_dvr: Boolean = false,
    @SerialName("GeoIP_TZ")
    @Serializable(with = FlexibleStringSerializer::class)
    val geoIpTz: String? = null,
)
