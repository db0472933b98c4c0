package me.norderio.fenvinia.data.api

import android.util.Log
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.sentry.Sentry
import io.sentry.SentryLevel
import io.sentry.android.core.SentryLogcatAdapter
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import me.norderio.fenvinia.data.models.NotificationsResponse
import me.norderio.fenvinia.data.models.PlaylistVideosResponse

/**
 * Each call returns a Result; errors are logged and wrapped, not thrown to the caller.
 */
class RutubeApiService(
    private val client: HttpClient
) {
    companion object

    suspend fun getPlaylistVideos(playlistId: Long, page: Int): Result<PlaylistVideosResponse> = runCatching {
        Log.d("RutubeApiService", "Loading videos for playlist: $playlistId, page: $page")
        val url = "https://rutube.ru/api/playlist/custom/$playlistId/videos/?client=wdp&page=$page"
        Log.d("RutubeApiService", "Playlist videos URL: $url")
        
        val response = client.get(url).body<PlaylistVideosResponse>()
        
        Log.d("RutubeApiService", "Playlist videos loaded: ${response.results.size} videos")
        response
    }.onFailure { error ->
        SentryLogcatAdapter.e("RutubeApiService", "Failed to load videos for playlist $playlistId", error)
    }

    suspend fun authorizeDevice(userCode: String): Result<Unit> = runCatching {
        Log.d("RutubeApiService", "Authorizing device with code: $userCode")
        val url = "https://rutube.ru/multipass/api/v3/oauth2/device/authorize/?client=wdp"
        val requestBody = buildJsonObject {
            put("user_code", userCode)
        }
        
        // The response is not read; success only means post returned without throwing.
        client.post(url) {
            contentType(ContentType.Application.Json)
            setBody(requestBody)
        }
        Log.d("RutubeApiService", "Device authorized successfully with code: $userCode")
    }.onFailure { error ->
        SentryLogcatAdapter.e("RutubeApiService", "Failed to authorize device with code: $userCode", error)
    }

    suspend fun getNotifications(page: Int = 1): Result<NotificationsResponse> = runCatching {
        Log.d("RutubeApiService", "Loading notifications, page: $page")
        val url = "https://rutube.ru/api/v2/notifications/?client=wdp&page=$page"
        Log.d("RutubeApiService", "Notifications URL: $url")
        
        // Raw body is kept so it can be saved and reported when parsing fails
        var rawResponse: String? = null
        try {
            rawResponse = client.get(url).bodyAsText()
            // Only the first 200 chars are logged to keep logcat lines short.
            Log.d("RutubeApiService", "Raw response received: ${rawResponse.take(200)}...")
            
            val response = Json.decodeFromString(NotificationsResponse.serializer(), rawResponse)
            Log.d("RutubeApiService", "Notifications loaded: ${response.results.size} items, unread: ${response.unreadCount}")
            
            response
        } catch (e: Exception) {
            SentryLogcatAdapter.e("RutubeApiService", "Error loading notifications", e)
            // rawResponse stays null when the request itself throws, so the body is only saved
            // after one was received, e.g. when decoding fails.
            rawResponse?.let { saveErrorResponse("getNotifications", it) }
            // Every notifications failure is reported twice: this ERROR event carries the URL and
            // up to 1000 chars of the body, and the outer onFailure adds a WARNING event.
            Sentry.captureException(e) { scope ->
                scope.setTag("api_method", "getNotifications")
                scope.setTag("page", page.toString())
                scope.setExtra("url", url)
                rawResponse?.let { scope.setExtra("raw_response", it.take(1000)) }
                scope.setLevel(SentryLevel.ERROR)
            }
            // Rethrown so runCatching turns it into Result.failure instead of a value.
            throw e
        }
    }.onFailure { error ->
        SentryLogcatAdapter.e("RutubeApiService", "Failed to load notifications", error)
        Sentry.captureException(error) { scope ->
            scope.setTag("api_method", "getNotifications")
            scope.setTag("page", page.toString())
            scope.setLevel(SentryLevel.WARNING)
        }
    }
}
