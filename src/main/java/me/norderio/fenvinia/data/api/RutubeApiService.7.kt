package me.norderio.fenvinia.data.api

import android.util.Log
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.sentry.android.core.SentryLogcatAdapter
import kotlinx.serialization.json.Json
import me.norderio.fenvinia.data.models.CommentsResponse
import me.norderio.fenvinia.data.models.SubscriptionsResponse

class RutubeApiService(
    private val jsonParser: Json,
    private val client: HttpClient
) {
    companion object

    suspend fun getVideoComments(videoId: String, sortBy: String, page: Int): Result<CommentsResponse> = runCatching {
        Log.d("RutubeApiService", "Loading comments for video: $videoId, page: $page")
        val url = "https://rutube.ru/api/v2/comments/video/$videoId/?client=wdp&sort_by=$sortBy&page=$page"
        Log.d("RutubeApiService", "Comments URL: $url")

        client.get(url).body<CommentsResponse>().also {
            Log.d("RutubeApiService", "Comments loaded: count=${it.commentsCount}, results=${it.results.size}")
        }
    }.onFailure { e ->
        SentryLogcatAdapter.e("RutubeApiService", "Failed to load comments for video: $videoId", e)
    }

    suspend fun subscribeToChannel(channelId: Long, videoId: String? = null): Result<Unit> = runCatching {
        Log.d("RutubeApiService", "Subscribing to channel: $channelId")
        // The video_id parameter is sent only when a video is given. Unsubscribe uses the same
        // path without it, and differs only by the HTTP method.
        val url = if (videoId != null) {
            "https://rutube.ru/api/v2/subscription/card/userchannel/$channelId?client=wdp&video_id=$videoId"
        } else {
            "https://rutube.ru/api/v2/subscription/card/userchannel/$channelId?client=wdp"
        }
        Log.d("RutubeApiService", "Subscribe URL: $url")

        // Success means only that post did not throw. The response body and status are not read.
        client.post(url) {
            contentType(ContentType.Application.Json)
        }

        Log.d("RutubeApiService", "Subscribed to channel successfully")
    }.onFailure { e ->
        SentryLogcatAdapter.e("RutubeApiService", "Failed to subscribe to channel: $channelId", e)
    }

    suspend fun unsubscribeFromChannel(channelId: Long): Result<Unit> = runCatching {
        Log.d("RutubeApiService", "Unsubscribing from channel: $channelId")
        val url = "https://rutube.ru/api/v2/subscription/card/userchannel/$channelId?client=wdp"
        Log.d("RutubeApiService", "Unsubscribe URL: $url")

        client.delete(url) {
            contentType(ContentType.Application.Json)
        }

        Log.d("RutubeApiService", "Unsubscribed from channel successfully")
    }.onFailure { e ->
        SentryLogcatAdapter.e("RutubeApiService", "Failed to unsubscribe from channel: $channelId", e)
    }

    suspend fun getSubscriptions(limit: Int = 100, offset: Int = 0): Result<SubscriptionsResponse> = runCatching {
        Log.d("RutubeApiService", "Loading subscriptions, limit: $limit, offset: $offset")
        val url = "https://rutube.ru/api/v1/subscription/cards/detail?client=wdp&limit=$limit&offset=$offset"
        Log.d("RutubeApiService", "Subscriptions URL: $url")

        // Catches both request failures and the parse failure below. Either way the caller
        // receives the generic message, with the original exception kept as the cause.
        try {
            val response = client.get(url)
            val bodyText = response.bodyAsText()
            val subscriptions = try {
                jsonParser.decodeFromString(SubscriptionsResponse.serializer(), bodyText)
            } catch (e: Exception) {
                // Include the server's own message and a short preview of the body in the error
                val apiMessage = extractApiMessage(bodyText)
                // Newlines are flattened so the body preview fits in one line of the message. Only
                // the first 220 characters are kept, and a shorter body is used whole.
                val preview = bodyText.replace("\n", " ").take(220)
                // Without a server message this part is empty, so the text runs straight on to
                // "Ответ:".
                val messagePart = apiMessage?.let { "Сообщение: $it. " } ?: ""
                throw IllegalStateException(
                    "Подписки: не удалось разобрать ответ сервера. " + messagePart + "Ответ: " + preview,
                    e
                )
            }
            Log.d("RutubeApiService", "Subscriptions loaded: total=${subscriptions.pagination.total}, count=${subscriptions.results.size}")
            subscriptions
        } catch (e: Exception) {
            // This failure is logged here and again by onFailure, since the rethrow reaches
            // runCatching.
            SentryLogcatAdapter.e("RutubeApiService", "Failed to parse subscriptions response", e)
            throw IllegalStateException(
                "Не удалось загрузить подписки. Попробуйте ещё раз.",
                e
            )
        }
    }.onFailure { e ->
        SentryLogcatAdapter.e("RutubeApiService", "Failed to load subscriptions", e)
    }

}
