package me.norderio.fenvinia.data.api

import android.util.Log
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.request
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod
import io.sentry.android.core.SentryLogcatAdapter
import kotlinx.serialization.json.Json
import me.norderio.fenvinia.data.models.FeedResponse
import me.norderio.fenvinia.data.models.VideosListResponse

/**
 * Wraps Rutube HTTP calls; every method returns a Result and never throws.
 */
class RutubeApiService(
    private val jsonParser: Json,
private val client: HttpClient
) {
    companion object {
        private const val TAG = "RutubeApiService"
    }
    
    /**
     * Загружает ленту Rutube, пробуя несколько slug: основной, main_page, new_main_page, main.
     */
    suspend fun getFeed(feedSlug: String): Result<FeedResponse> {
        return try {
            // distinct() drops a fallback equal to feedSlug, so no slug is requested twice.
            val slugCandidates = listOf(
                feedSlug,
                "main_page",
                "new_main_page",
                "main"
            ).distinct()
            var lastError: Throwable? = null

            for (slug in slugCandidates) {
                Log.d(TAG, "Loading feed: $slug")
                val url = "https://rutube.ru/pangolin/api/web/v2/feed/$slug"
                Log.d(TAG, "Feed URL: $url")
                
                val requestBuilder = HttpRequestBuilder()
                requestBuilder.url(url)
                requestBuilder.method = HttpMethod.Get
                
                val response = client.request(requestBuilder).bodyAsText()
                // A body that fails to decode throws straight to the catch, so later slugs are not
                // tried.
                val json = jsonParser.decodeFromString<FeedResponse>(response)
                val tabs = json.result?.feed?.tabs
                // Only a null tabs list counts as failure; an empty list is returned as success.
                if (tabs != null) {
                    Log.d(TAG, "Feed loaded successfully, tabs count: ${tabs.size}, slug: $slug")
                    return Result.success(json)
                }

                val apiMessage = extractApiMessage(response)
                // Newlines are flattened and the body is cut to 220 characters, so the error
                // message stays one short line.
                val preview = response.replace("\n", " ").take(220)
                val messagePart = apiMessage?.let { "Сообщение: $it. " } ?: ""
                val readableMessage = "Не удалось разобрать ленту: отсутствует поле 'result'. ${messagePart}Ответ: $preview"

                val exception = IllegalStateException(readableMessage)
                lastError = exception
                // Only a missing feed lets the next slug be tried
                val isNotFoundFeed = response.contains("\"status\":404") || apiMessage?.contains("was not found", ignoreCase = true) == true
                if (!isNotFoundFeed) throw exception
            }
            // The list always holds feedSlug, so the loop runs at least once; arriving here means
            // every slug was reported missing, and lastError is the last such error.
            throw lastError ?: IllegalStateException("Не удалось загрузить ленту (все варианты slug не подошли)")
        } catch (e: Throwable) {
            SentryLogcatAdapter.e(TAG, "Failed to load feed", e)
            Result.failure(e)
        }
    }
    
    /**
     * Загружает персонализированные рекомендации видео
     * @param rows количество рядов рекомендаций (по умолчанию 5)
     * @param limit ограничение на количество видео (по умолчанию 30)
     */
    suspend fun getRecommendations(rows: Int = 5, limit: Int = 30): Result<VideosListResponse> {
        return try {
            Log.d(TAG, "Loading personalized recommendations")
            val url = "https://rutube.ru/api/v2/video/recommendation/main?rows=$rows&limit=$limit&show_hidden_videos=False&show_user_hidden_videos=False"
            Log.d(TAG, "Recommendations URL: $url")
            
            val requestBuilder = HttpRequestBuilder()
            requestBuilder.url(url)
            requestBuilder.method = HttpMethod.Get
            
            // This response is decoded by the client's body() call, not by jsonParser.
            val response = client.request(requestBuilder).body<VideosListResponse>()
            Log.d(TAG, "Recommendations loaded successfully, videos count: ${response.results.size}")
            Result.success(response)
        } catch (e: Throwable) {
            SentryLogcatAdapter.e(TAG, "Failed to load recommendations", e)
            Result.failure(e)
        }
    }
}
