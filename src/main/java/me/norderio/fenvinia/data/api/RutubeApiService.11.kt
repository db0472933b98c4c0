package me.norderio.fenvinia.data.api

import android.content.Context
import android.util.Log
import androidx.core.content.edit
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.get
import io.ktor.client.request.patch
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import io.sentry.Sentry
import io.sentry.SentryLevel
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import me.norderio.fenvinia.data.models.SponsorBlockSaveRequest
import me.norderio.fenvinia.data.models.SponsorBlockSegment
import me.norderio.fenvinia.data.models.SponsorBlockTimestampsResponse
import me.norderio.fenvinia.data.models.SponsorBlockVideoInfo

/**
 * Each instance owns its own HttpClient; after close() the instance can no longer make requests.
 */
class RutubeApiService(
    private val appContext: Context? = null
) {

    private val client: HttpClient = HttpClient {
        // JSON negotiation is what lets setBody take the request model and body<T>() decode the
        // response models.
        install(ContentNegotiation) { json() }
    }

    suspend fun markAllNotificationsAsRead(): Result<Unit> {
        val url = "https://rutube.ru/api/notifications/?client=wdp"
        return runCatching {
            Log.d("RutubeApiService", "Marking all notifications as read")
            Log.d("RutubeApiService", "Mark notifications as read URL: $url")

            try {
                // Sent without a body, and the response is not inspected: only a thrown exception
                // makes the result a failure.
                client.patch(url) {
                    contentType(ContentType.Application.Json)
                }

                Log.d("RutubeApiService", "All notifications marked as read")
            } catch (e: Exception) {
                Log.e("RutubeApiService", "Error marking notifications as read", e)
                Sentry.captureException(e) { scope ->
                    scope.setTag("api_method", "markAllNotificationsAsRead")
                    scope.setExtra("url", url)
                    scope.level = SentryLevel.ERROR
                }
                // Rethrown so runCatching still yields a failure; onFailure then reports the same
                // error to Sentry a second time, this time as WARNING.
                throw e
            }
        }.onFailure { error ->
            Log.e("RutubeApiService", "Failed to mark notifications as read", error)
            Sentry.captureException(error) { scope ->
                scope.setTag("api_method", "markAllNotificationsAsRead")
                scope.level = SentryLevel.WARNING
            }
        }
    }

    // ============= SponsorBlock API Methods =============

    suspend fun getSponsorBlockVideoInfo(videoId: String): Result<SponsorBlockVideoInfo> {
        // Any throwable, including a failure to decode the response, comes back as Result.failure
        // rather than propagating to the caller.
        return try {
            Log.d("RutubeApiService", "Getting SponsorBlock video info for: $videoId")

            val response = client.post("https://segments.example/api/rutube/info") {
                contentType(ContentType.Application.Json)
                setBody(buildJsonObject { put("url", "https://rutube.ru/video/$videoId") })
            }

            val result = response.body<SponsorBlockVideoInfo>()
            Log.d("RutubeApiService", "SponsorBlock video info loaded: ${result.title}")
            Result.success(result)
        } catch (e: Throwable) {
            Log.e("RutubeApiService", "Failed to load SponsorBlock video info", e)
            Result.failure(e)
        }
    }

    suspend fun getSponsorBlockTimestamps(videoId: String): Result<List<SponsorBlockSegment>> {
        return try {
            Log.d("RutubeApiService", "Loading SponsorBlock timestamps for: $videoId")

            val url = "https://segments.example/api/timestamps/$videoId"
            val response = client.get(url)

            val result = response.body<SponsorBlockTimestampsResponse>()
            Log.d("RutubeApiService", "SponsorBlock timestamps loaded: ${result.timestamps.size} segments")
            Result.success(result.timestamps)
        } catch (e: Throwable) {
            Log.e("RutubeApiService", "Failed to load SponsorBlock timestamps", e)
            Result.failure(e)
        }
    }

    suspend fun saveSponsorBlockSegment(
        videoId: String,
        start: Float,
        end: Float,
        videoTitle: String,
        videoUrl: String
    ): Result<Unit> {
        return try {
            Log.d("RutubeApiService", "Saving SponsorBlock segment: $start - $end")

            val url = "https://segments.example/api/timestamps/$videoId"
            client.post(url) {
                contentType(ContentType.Application.Json)
                // Arguments are positional, so their order must match the SponsorBlockSaveRequest
                // constructor.
                setBody(
                    SponsorBlockSaveRequest(
                        start,
                        end,
                        "skip",
                        videoTitle,
                        videoUrl,
                        "video"
                    )
                )
            }

            Log.d("RutubeApiService", "SponsorBlock segment saved successfully")
            Result.success(Unit)
        } catch (e: Throwable) {
            Log.e("RutubeApiService", "Failed to save SponsorBlock segment", e)
            Result.failure(e)
        }
    }

    /**
     * Save error response to SharedPreferences for debugging
     */
    private fun saveErrorResponse(methodName: String, rawResponse: String) {
        try {
            // Only the latest error is kept, since each call overwrites the same three keys. With
            // a null appContext nothing is stored. edit applies the changes asynchronously.
            appContext?.getSharedPreferences("api_error_responses", Context.MODE_PRIVATE)?.edit {
                putString("last_error_method", methodName)
                putString("last_error_response", rawResponse)
                putLong("last_error_timestamp", System.currentTimeMillis())
            }
            Log.d("RutubeApiService", "Saved error response for $methodName (${rawResponse.length} chars)")
        } catch (e: Exception) {
            Log.e("RutubeApiService", "Failed to save error response", e)
        }
    }

    fun close() {
        client.close()
    }

    companion object {}
}
