/*
 * Lists the video heights offered, each with a display label. fromHeight returns the entry whose
 * height matches exactly and falls back to 720p for any other value.
 */
package me.norderio.fenvinia.data.download

enum class VideoQuality(val label: String, val height: Int) {
    QUALITY_240P("240p", 240),
    QUALITY_360P("360p", 360),
    QUALITY_480P("480p", 480),
    QUALITY_720P("720p HD", 720),
    QUALITY_1080P("1080p Full HD", 1080),
    QUALITY_1440P("1440p 2K", 1440),
    QUALITY_2160P("2160p 4K", 2160);

    companion object {
        fun fromHeight(height: Int): VideoQuality {
            return VideoQuality.entries.find { it.height == height } ?: QUALITY_720P
        }
    }
}
