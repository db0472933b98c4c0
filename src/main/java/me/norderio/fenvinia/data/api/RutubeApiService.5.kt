package me.norderio.fenvinia.data.api

import android.util.Log
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.sentry.android.core.SentryLogcatAdapter
import me.norderio.fenvinia.data.models.WatchHistoryResponse

/**
 * Every call wraps its work in runCatching and returns a Result. Failures are logged through
 * SentryLogcatAdapter.e and passed back to the caller.
 */
class RutubeApiService(private val client: HttpClient) {

    suspend fun likeVideo(videoId: String): Result<Unit> =
        runCatching {
            Log.d(TAG, "Setting like for video: $videoId")
            val requestBody = mapOf(
                "videoId" to videoId,
                "reaction" to "like"
            )
            client.post("https://rutube.ru/pangolin/api/web/reactions/?client=wdp") {
                contentType(ContentType.Application.Json)
                setBody(requestBody)
            }
            Log.d(TAG, "Like set successfully for video: $videoId")
            // The block has to end in Unit. Otherwise its last value would be the Int from Log.d,
            // and the result would not be Result<Unit>.
            Unit
        }.onFailure { exception ->
            SentryLogcatAdapter.e(TAG, "Failed to set like for video: $videoId", exception)
        }

    suspend fun dislikeVideo(videoId: String): Result<Unit> =
        runCatching {
            Log.d(TAG, "Setting dislike for video: $videoId")
            val requestBody = mapOf(
                "videoId" to videoId,
                "reaction" to "dislike"
            )
            client.post("https://rutube.ru/pangolin/api/web/reactions/?client=wdp") {
                contentType(ContentType.Application.Json)
                setBody(requestBody)
            }
            Log.d(TAG, "Dislike set successfully for video: $videoId")
            Unit
        }.onFailure { exception ->
            SentryLogcatAdapter.e(TAG, "Failed to set dislike for video: $videoId", exception)
        }

    /**
     * This uses the same reactions endpoint as likeVideo and dislikeVideo. Only the reaction value
     * "none" differs.
     */
    suspend fun removeReaction(videoId: String): Result<Unit> =
        runCatching {
            Log.d(TAG, "Removing reaction for video: $videoId")
            val requestBody = mapOf(
                "videoId" to videoId,
                "reaction" to "none"
            )
            client.post("https://rutube.ru/pangolin/api/web/reactions/?client=wdp") {
                contentType(ContentType.Application.Json)
                setBody(requestBody)
            }
            Log.d(TAG, "Reaction removed successfully for video: $videoId")
            Unit
        }.onFailure { exception ->
            SentryLogcatAdapter.e(TAG, "Failed to remove reaction for video: $videoId", exception)
        }

    suspend fun getContinueWatching(limit: Int = 20): Result<WatchHistoryResponse> =
        runCatching {
            Log.d(TAG, "Loading continue watching history")
            // The limit goes into the query string unchecked. It defaults to 20.
            val url = "https://rutube.ru/api/video/history?filter=continue_watching&type=tag&limit=$limit&show_hidden_videos=False&show_user_hidden_videos=False"
            Log.d(TAG, "Continue watching URL: $url")
            // A failure to decode the body into WatchHistoryResponse also ends up as a failed
            // Result.
            client.get(url).body<WatchHistoryResponse>().also {
                Log.d(TAG, "Continue watching loaded successfully, count: ${it.results.size}")
            }
        }.onFailure { exception ->
            SentryLogcatAdapter.e(TAG, "Failed to load continue watching history", exception)
        }

    companion object {
        private const val TAG = "RutubeApiService"
    }
}
