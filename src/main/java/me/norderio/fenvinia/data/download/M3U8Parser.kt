/*
 * Downloads an HLS playlist over HTTP and turns it into a list of absolute segment URLs.
 * parsePlaylist scans the lines once. Each #EXTINF entry adds the URI that follows it to the
 * segment list. Each #EXT-X-STREAM-INF entry marks the file as a master playlist and records that
 * variant's height and the highest-bandwidth URI. For a master playlist it picks one variant and
 * calls itself on that URI, so the segments come from the media playlist. Relative URIs are
 * resolved against a base taken from the URL that was fetched.
 */
package me.norderio.fenvinia.data.download

import android.util.Log
import io.sentry.android.core.SentryLogcatAdapter
import java.net.URL
import okhttp3.OkHttpClient
import okhttp3.Request

object M3U8Parser {
    private const val TAG = "M3U8Parser"

    /**
     * Returns segment URLs in playlist order. Throws if the HTTP status is not successful or the
     * body is missing.
     */
    suspend fun parsePlaylist(playlistUrl: String, desiredQuality: VideoQuality? = null): List<String> {
        Log.d(TAG, "Parsing playlist: $playlistUrl")

        val client = OkHttpClient()
        val request = Request.Builder()
            .url(playlistUrl)
            .build()

        // execute() runs the request synchronously and blocks the calling thread.
        val response = client.newCall(request).execute()
        if (!response.isSuccessful) {
            response.close()
            throw Exception("Failed to download playlist: ${response.code}")
        }

        // OkHttp's string() reads the whole body and closes it.
        val content = response.body?.string() ?: throw Exception("Empty playlist content")
        Log.d(TAG, "Playlist content length: ${content.length}")

        // The base comes from this call's URL, so URIs inside a nested variant playlist resolve
        // relative to that variant.
        val baseUrl = getBaseUrl(playlistUrl)
        val lines = content.lines()
        val segments = mutableListOf<String>()
        val qualityPlaylists = mutableListOf<Pair<Int, String>>()
        var isMasterPlaylist = false
        var highestBandwidth = 0
        var masterPlaylistUrl: String? = null

        var i = 0
        while (i < lines.size) {
            val line = lines[i].trim()

            if (line.startsWith("#EXT-X-STREAM-INF:")) {
                isMasterPlaylist = true
                val nextLine = if (i + 1 < lines.size) lines[i + 1].trim() else null
                if (nextLine != null && nextLine.isNotEmpty() && !nextLine.startsWith("#")) {
                    val playlistUrl = resolveUrl(baseUrl, nextLine)
                    val resolution = extractResolution(line)
                    val bandwidth = extractBandwidth(line)

                    // A variant without RESOLUTION is left out of quality matching, but it can
                    // still win on bandwidth.
                    if (resolution != null) {
                        qualityPlaylists.add(Pair(resolution, playlistUrl))
                    }

                    // Because the comparison is strict, the first variant wins a tie. If every
                    // variant lacks BANDWIDTH, masterPlaylistUrl stays null and the segment list
                    // from this file is returned.
                    if (bandwidth > highestBandwidth) {
                        highestBandwidth = bandwidth
                        masterPlaylistUrl = playlistUrl
                    }
                }
                // The line after a tag is always consumed, whether or not it is a URI
                i++
            } else if (line.startsWith("#EXTINF:")) {
                val nextLine = if (i + 1 < lines.size) lines[i + 1].trim() else null
                if (nextLine != null && nextLine.isNotEmpty() && !nextLine.startsWith("#")) {
                    segments.add(resolveUrl(baseUrl, nextLine))
                }
                i++
            }
            // Together with the inner increment, this skips the URI line that follows a tag.
            i++
        }

        if (isMasterPlaylist && masterPlaylistUrl != null) {
            // Example: with variants at 360, 720 and 1080 and a desired height of 480, this picks
            // 360. With a desired height of 240 nothing passes the filter, so the lowest, 360, is
            // picked.
            val selectedUrl = if (desiredQuality != null && qualityPlaylists.isNotEmpty()) {
                val desiredHeight = desiredQuality.height
                Log.d(TAG, "Searching for quality: ${desiredHeight}p among ${qualityPlaylists.size} options")

                // Highest variant not above the desired height, otherwise the lowest available
                val closestMatch = qualityPlaylists
                    .filter { it.first <= desiredHeight }
                    .maxByOrNull { it.first }
                    ?: qualityPlaylists.minByOrNull { it.first }

                // The list is non-empty, so a match exists here. The elvis branch only guards
                // against a null result.
                closestMatch?.second?.also {
                    Log.d(TAG, "Selected ${closestMatch.first}p playlist for desired ${desiredHeight}p")
                } ?: masterPlaylistUrl
            } else {
                Log.d(TAG, "No quality specified, using best quality (max bandwidth)")
                masterPlaylistUrl
            }

            Log.d(TAG, "Master playlist detected, parsing selected quality: $selectedUrl")
            // Passing null makes a nested master playlist choose by bandwidth alone.
            return parsePlaylist(selectedUrl, null)
        }

        Log.d(TAG, "Found ${segments.size} segments")
        return segments
    }

    private fun extractResolution(line: String): Int? {
        // For example, RESOLUTION=1280x720 yields 720, the height.
        val resolutionPattern = Regex("RESOLUTION=\\d+x(\\d+)")
        val match = resolutionPattern.find(line)
        return match?.groupValues?.get(1)?.toIntOrNull()
    }

    private fun extractBandwidth(line: String): Int {
        val bandwidthPattern = Regex("BANDWIDTH=(\\d+)")
        val match = bandwidthPattern.find(line)
        // A missing value, or digits beyond the Int range, gives 0.
        return match?.groupValues?.get(1)?.toIntOrNull() ?: 0
    }

    private fun getBaseUrl(url: String): String {
        try {
            val urlObj = URL(url)
            val path = urlObj.path
            val lastSlash = path.lastIndexOf('/')
            val basePath = if (lastSlash >= 0) {
                path.substring(0, lastSlash + 1)
            } else {
                "/"
            }
            return "${urlObj.protocol}://${urlObj.host}${if (urlObj.port != -1 && urlObj.port != urlObj.defaultPort) ":${urlObj.port}" else ""}$basePath"
        } catch (e: Exception) {
            SentryLogcatAdapter.e(TAG, "Error parsing base URL: ${e.message}")
            // With an empty base, path-relative URIs are returned unchanged, and root-relative
            // ones make URL("") throw.
            return ""
        }
    }

    private fun resolveUrl(baseUrl: String, relativeUrl: String): String {
        return if (relativeUrl.startsWith("http://") || relativeUrl.startsWith("https://")) {
            relativeUrl
        } else if (relativeUrl.startsWith("/")) {
            val urlObj = URL(baseUrl)
            "${urlObj.protocol}://${urlObj.host}${if (urlObj.port != -1 && urlObj.port != urlObj.defaultPort) ":${urlObj.port}" else ""}$relativeUrl"
        } else {
            baseUrl + relativeUrl
        }
    }
}
