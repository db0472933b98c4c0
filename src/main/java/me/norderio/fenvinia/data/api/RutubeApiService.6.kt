package me.norderio.fenvinia.data.api

import android.util.Log
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.headers
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.encodeURLParameter
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import me.norderio.fenvinia.data.models.VideoVotes
import me.norderio.fenvinia.data.models.WatchHistoryResponse

class RutubeApiService(
    private val client: HttpClient
) {
    companion object {
        private const val TAG = "RutubeApiService"
    }

    suspend fun getWatchHistory(
        page: Int,
        limit: Int
    ): Result<WatchHistoryResponse> {
        // Network and deserialization errors are caught here and returned as a failed Result after
        // logging, rather than thrown.
        return runCatching {
            Log.d(TAG, "Loading watch history, page: $page")
            // The hidden-video flags are sent as the literal text "False".
            val url = "https://rutube.ru/api/video/history?page=$page&limit=$limit&show_hidden_videos=False&show_user_hidden_videos=False"
            Log.d(TAG, "Watch history URL: $url")
            val response = client.request(url) {
                method = HttpMethod.Get
            }
            val watchHistoryResponse = response.body<WatchHistoryResponse>()
            Log.d(TAG, "Watch history loaded successfully, count: ${watchHistoryResponse.results.size}")
            watchHistoryResponse
        }.onFailure {
            Log.e(TAG, "Failed to load watch history", it)
        }
    }
    suspend fun saveWatchPosition(
        videoId: String,
        position: Int
    ): Result<Unit> {
        return runCatching {
            Log.d(TAG, "Saving watch position for video: $videoId, position: $position")
            val historyData = buildJsonObject {
                put("video_id", videoId)
                put("position", position)
            }
            val url = "https://rutube.ru/api/video/history"
            // The response body is never read, so the result is Success whenever the request
            // completes without throwing.
            client.request(url) {
                contentType(ContentType.Application.Json)
                setBody(historyData)
                method = HttpMethod.Post
            }
            Log.d(TAG, "Watch position saved successfully")
        }.onFailure {
            Log.e(TAG, "Failed to save watch position for video: $videoId", it)
        }
    }
    /**
     * Positions and durations are in milliseconds. Duration and buffer default to 0 when unknown,
     * and the quality, codec and transport defaults are sent unless overridden.
     */
    suspend fun sendPlayerEvent(
        videoId: String,
        eventType: String,
        currentTimeMs: Long,
        durationMs: Long = 0,
        trackId: String? = null,
        qualityWidth: Int = 1920,
        qualityHeight: Int = 1080,
        codec: String = "avc1.640029",
        transport: String = "Hls",
        edge: String? = null,
        uid: String? = null,
        bufferedMs: Long = 0
    ): Result<Unit> {
        return runCatching {
            Log.d(TAG, "Sending player event: $eventType for video: $videoId at ${currentTimeMs}ms")

            // Optional parameters are appended only when non-null, so absent values leave no empty
            // key. Only codec is URL-encoded; every other value is inserted as is.
            val url = buildString {
                append("https://log.rutube.ru/player_events/")
                append("?video_id=$videoId")
                append("&e=$eventType")
                append("&tl=$currentTimeMs")
                append("&dur=$durationMs")
                append("&qw=$qualityWidth")
                append("&qh=$qualityHeight")
                append("&codec=${codec.encodeURLParameter()}")
                append("&tr=$transport")
                append("&buf=$bufferedMs")

                // Optional parameters
                trackId?.let { append("&track_id=$it") }
                edge?.let { append("&edge=$it") }
                uid?.let { append("&uid=$it") }

                // Static parameters
                append("&client=wdp")
                append("&app=fenvinia")
                // The millisecond timestamp makes each call's URL distinct, even when the same
                // event is sent twice at the same playback time.
                append("&t=${System.currentTimeMillis()}")
            }

            Log.d(TAG, "Player event URL: $url")

            client.request(url) {
                method = HttpMethod.Get
                headers {
                    // The Referer is built from the same videoId that goes into the query string.
                    append("Referer", "https://rutube.ru/video/$videoId/")
                    append("Origin", "https://rutube.ru")
                    append("Accept", "*/*")
                    append(
                        "Accept-Language",
                        "ru-RU,ru;q=0.9,en-US;q=0.8,en;q=0.7"
                    )
                }
            }

            Log.d(TAG, "Player event sent successfully: $eventType")
        }.onFailure {
            Log.e(TAG, "Failed to send player event: $eventType for video: $videoId", it)
        }
    }
    suspend fun getVideoVotes(videoId: String): Result<VideoVotes> {
        return runCatching {
            Log.d(TAG, "Loading votes for video: $videoId")
            // The client=wdp query value matches the one sent with player events.
            val url = "https://rutube.ru/api/numerator/video/$videoId/vote?client=wdp"
            Log.d(TAG, "Video votes URL: $url")
            val response = client.request(url) {
                method = HttpMethod.Get
            }
            val votes = response.body<VideoVotes>()
            Log.d(
                TAG,
                "Video votes loaded: positive=${votes.positive}, negative=${votes.negative}"
            )
            votes
        }.onFailure {
            Log.e(TAG, "Failed to load video votes: $videoId", it)
        }
    }
}
