package me.norderio.fenvinia.data.api

import android.util.Log
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.sentry.android.core.SentryLogcatAdapter
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import me.norderio.fenvinia.data.models.ChannelInfo
import me.norderio.fenvinia.data.models.ChannelProjectsResponse
import me.norderio.fenvinia.data.models.ChannelVideosResponse
import me.norderio.fenvinia.data.models.LikedVideosResponse

// Suspend functions that load liked videos, channel info, channel videos and channel projects
// from the Rutube API, each returning a Result.
class RutubeApiService(
    private val client: HttpClient,
    private val jsonParser: Json,
) {
    companion object {
        private const val TAG = "RutubeApiService"
        private const val BASE_URL = "https://rutube.ru"
        /**
         * Every request sends this value as the client query parameter.
         */
        private const val CLIENT_NAME = "wdp"
    }

    /**
     * Any failure, whether network or parsing, is logged through SentryLogcatAdapter and returned
     * as Result.failure instead of being thrown.
     */
    suspend fun getLikedVideos(limit: Int): Result<LikedVideosResponse> {
        return runCatching {
            Log.d(TAG, "Loading liked videos, limit: $limit")
            // Items whose origin type is rshorts are excluded on the server side.
            val url = "$BASE_URL/api/v2/reactions/videos/liked/?client=$CLIENT_NAME&limit=$limit&origin_type_exclude=rshorts"
            Log.d(TAG, "Liked videos URL: $url")
            val bodyText = client.get(url).bodyAsText()
            // The body is read as text first so that a parse failure can quote the raw server
            // response, which body<T>() would not allow.
            val response = try {
                jsonParser.decodeFromString<LikedVideosResponse>(bodyText)
            } catch (error: Exception) {
                val apiMessage = extractApiMessage(bodyText)
                // The original parse error is kept as the cause. The message flattens newlines to
                // spaces and keeps only the first 220 characters of the body.
                throw IllegalStateException(
                    "Понравившиеся: не удалось разобрать ответ сервера. " +
                        (apiMessage?.let { "Сообщение: $it. " } ?: "") +
                        "Ответ: ${bodyText.replace("\n", " ").take(220)}",
                    error,
                )
            }
            Log.d(TAG, "Liked videos loaded: ${response.results.size} videos")
            response
        }.onFailure { error ->
            SentryLogcatAdapter.e(TAG, "Failed to load liked videos", error)
        }
    }

    suspend fun getChannelInfo(channelId: Long): Result<ChannelInfo> {
        return runCatching {
            Log.d(TAG, "Loading channel info for ID: $channelId")
            val url = "$BASE_URL/api/profile/user/$channelId/?client=$CLIENT_NAME"
            Log.d(TAG, "Channel info URL: $url")
            // This is decoded by the client's own setup, not by jsonParser, so parse errors here
            // carry no body excerpt.
            val channel = client.get(url).body<ChannelInfo>()
            Log.d(TAG, "Channel info loaded: ${channel.name}")
            channel
        }.onFailure { error ->
            SentryLogcatAdapter.e(TAG, "Failed to load channel info for $channelId", error)
        }
    }

    /**
     * Pages default to 1, the first page.
     */
    suspend fun getChannelVideos(channelId: Long, page: Int = 1): Result<ChannelVideosResponse> {
        return runCatching {
            Log.d(TAG, "Loading channel videos for ID: $channelId, page: $page")
            val url = "$BASE_URL/api/video/person/$channelId/?client=$CLIENT_NAME&origin__type=rtb,rst,ifrm,rspa,vppl&page=$page"
            Log.d(TAG, "Channel videos URL: $url")
            val response = client.get(url).body<ChannelVideosResponse>()
            Log.d(TAG, "Channel videos loaded: ${response.results.size} videos")
            response
        }.onFailure { error ->
            SentryLogcatAdapter.e(TAG, "Failed to load channel videos for $channelId", error)
        }
    }

    suspend fun getChannelProjects(
        channelId: Long,
        page: Int = 1,
        limit: Int = 20,
    ): Result<ChannelProjectsResponse> {
        return runCatching {
            Log.d(TAG, "Loading channel projects for ID: $channelId, page: $page")
            val url = "$BASE_URL/api/metainfo/channel/$channelId?client=$CLIENT_NAME&limit=$limit&page=$page"
            Log.d(TAG, "Channel projects URL: $url")
            val response = client.get(url).body<ChannelProjectsResponse>()
            Log.d(TAG, "Channel projects loaded: ${response.results.size} projects")
            response
        }.onFailure { error ->
            SentryLogcatAdapter.e(TAG, "Failed to load channel projects for $channelId", error)
        }
    }

}
