package me.norderio.fenvinia.data.api

import android.util.Log
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.sentry.android.core.SentryLogcatAdapter
import me.norderio.fenvinia.data.models.VideoPlayResponse
import me.norderio.fenvinia.data.models.VideoRecommendation
import me.norderio.fenvinia.data.models.VideosListResponse
import me.norderio.fenvinia.data.models.WatchHistoryResponse

/**
 * Each call returns a Result and logs any failure through SentryLogcatAdapter.
 */
class RutubeApiService(private val client: HttpClient) {

    /**
     * Returns a failure Result only when the history request or its parsing throws; the other
     * branches always succeed.
     */
    suspend fun getResourceVideos(resourceUrl: String): Result<VideosListResponse> {
        return runCatching {
            Log.d("RutubeApiService", "Loading videos from URL: $resourceUrl")

            val response = when {
                // Banner and widget URLs make no request and return an empty last page.
                resourceUrl.contains("widget_type=") || resourceUrl.contains("banner") -> {
                    SentryLogcatAdapter.w("RutubeApiService", "Skipping banner/widget URL: $resourceUrl")
                    VideosListResponse(hasNext = false, next = null, results = emptyList())
                }

                // History entries wrap a video, so each entry is unwrapped and the server's paging
                // fields are kept.
                resourceUrl.contains("video/history") -> {
                    Log.d("RutubeApiService", "Detected watch history URL, converting response")
                    val historyResponse = client.get(resourceUrl).body<WatchHistoryResponse>()
                    Log.d("RutubeApiService", "Watch history loaded successfully, count: ${historyResponse.results.size}")

                    VideosListResponse(
                        hasNext = historyResponse.hasNext,
                        next = historyResponse.next,
                        results = historyResponse.results.map { it.video }
                    )
                }

                else -> {
                    // Any request or parse failure here becomes an empty, successful page, so
                    // callers never see a failure Result for ordinary list URLs.
                    try {
                        val apiResponse = client.get(resourceUrl).body<VideosListResponse>()
                        // Keep only videos that have both an id and a playable URL
                        val validVideos = apiResponse.results.filter { video ->
                            video.id.isNotEmpty() && video.video_url.isNotEmpty()
                        }

                        Log.d(
                            "RutubeApiService",
                            "Videos loaded successfully, count: ${apiResponse.results.size}, filtered: ${validVideos.size}"
                        )

                        // hasNext and next are kept from the server, so a filtered page can be
                        // empty while more pages remain.
                        apiResponse.copy(
                            results = validVideos
                        )
                    } catch (error: Exception) {
                        SentryLogcatAdapter.w(
                            "RutubeApiService",
                            "Failed to parse response as JSON (probably HTML), skipping: $resourceUrl",
                            error
                        )
                        VideosListResponse(hasNext = false, next = null, results = emptyList())
                    }
                }
            }
            response
        }.onFailure { error ->
            SentryLogcatAdapter.e("RutubeApiService", "Failed to load videos from $resourceUrl", error)
        }
    }

    suspend fun getVideoPlayOptions(videoId: String): Result<VideoPlayResponse> {
        return runCatching {
            Log.d("RutubeApiService", "Loading play options for video: $videoId")

            // The referer value is percent-encoded twice ("%253A" decodes to "%3A"), so it must
            // not be encoded again.
            val url = "https://rutube.ru/api/play/options/$videoId/?no_404=true&referer=https%253A%252F%252Frutube.ru&pver=v2"
            Log.d("RutubeApiService", "Play options URL: $url")

            val response: VideoPlayResponse = client.get(url).body()
            Log.d("RutubeApiService", "Play options loaded successfully")
            response
        }.onFailure { error ->
            SentryLogcatAdapter.e("RutubeApiService", "Failed to load play options for video $videoId", error)
        }
    }

    suspend fun getVideoRecommendations(videoId: String): Result<List<VideoRecommendation>> {
        return runCatching {
            Log.d("RutubeApiService", "Loading recommendations for video: $videoId")

            val url = "https://rutube.ru/api/video/recommendation/$videoId/?client=wdp"
            Log.d("RutubeApiService", "Recommendations URL: $url")

            // The response body is a top-level JSON array, not a paged object.
            val response: List<VideoRecommendation> = client.get(url).body()
            Log.d("RutubeApiService", "Recommendations loaded successfully, count: ${response.size}")
            response
        }.onFailure { error ->
            SentryLogcatAdapter.e("RutubeApiService", "Failed to load recommendations for video $videoId", error)
        }
    }

    companion object
}
