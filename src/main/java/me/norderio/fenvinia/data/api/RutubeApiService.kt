package me.norderio.fenvinia.data.api

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.core.content.edit
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.cookies.HttpCookies
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.headers
import io.ktor.client.request.patch
import io.ktor.client.request.post
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.encodeURLParameter
import io.ktor.serialization.kotlinx.json.json
import io.sentry.Sentry
import io.sentry.SentryLevel
import io.sentry.android.core.SentryLogcatAdapter
import java.net.Authenticator
import java.net.InetSocketAddress
import java.net.PasswordAuthentication
import java.net.Proxy
import java.util.concurrent.TimeUnit
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.serializer
import me.norderio.fenvinia.data.model.CombinedSearchResponse
import me.norderio.fenvinia.data.model.SearchResultsResponse
import me.norderio.fenvinia.data.model.SearchSuggestionsResponse
import me.norderio.fenvinia.data.models.ChannelInfo
import me.norderio.fenvinia.data.models.ChannelPlaylistsResponse
import me.norderio.fenvinia.data.models.ChannelProjectsResponse
import me.norderio.fenvinia.data.models.ChannelVideosResponse
import me.norderio.fenvinia.data.models.CommentsResponse
import me.norderio.fenvinia.data.models.FeedResponse
import me.norderio.fenvinia.data.models.LikedVideosResponse
import me.norderio.fenvinia.data.models.NotificationsResponse
import me.norderio.fenvinia.data.models.PlaylistVideosResponse
import me.norderio.fenvinia.data.models.ProjectDetails
import me.norderio.fenvinia.data.models.ProjectVideosResponse
import me.norderio.fenvinia.data.models.SponsorBlockSaveRequest
import me.norderio.fenvinia.data.models.SponsorBlockSegment
import me.norderio.fenvinia.data.models.SponsorBlockTimestampsResponse
import me.norderio.fenvinia.data.models.SponsorBlockVideoInfo
import me.norderio.fenvinia.data.models.SubscriptionsResponse
import me.norderio.fenvinia.data.models.VideoPlayResponse
import me.norderio.fenvinia.data.models.VideoRecommendation
import me.norderio.fenvinia.data.models.VideoVotes
import me.norderio.fenvinia.data.models.VideosListResponse
import me.norderio.fenvinia.data.models.WatchHistoryResponse

/**
 * Without a Context there are no preferences and no cookie storage, so the client goes direct and
 * keeps no cookies.
 */
class RutubeApiService(private val appContext: Context? = null) {

    private val client: HttpClient

    private val cookiesStorage = appContext?.let { RutubeCookiesStorage(it) }

    /**
     * Ignores unknown keys and coerces nulls or unknown enum values to property defaults, so extra
     * or changed server fields don't fail decoding.
     */
    private val jsonParser = Json {
        ignoreUnknownKeys = true
        coerceInputValues = true
        isLenient = true
    }

    init {
        val preferences: SharedPreferences? = appContext?.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
        val proxyType = preferences?.getString("proxy_type", "none") ?: "none"
        client = if (proxyType == "zaborona" || proxyType == "custom") {
            // SOCKS5 proxy: either the preset "zaborona" server or a user-defined one
            val host = if (proxyType == "zaborona") "socks0.zaborona.help"
            else preferences?.getString("custom_proxy_host", "") ?: ""
            val port = if (proxyType == "zaborona") 1488
            else preferences?.getInt("custom_proxy_port", 0) ?: 0
            val username = preferences?.getString("proxy_username", "") ?: ""
            val password = preferences?.getString("proxy_password", "") ?: ""
            // A blank host or a port of 0 or less falls back to a direct client, logged as a
            // warning.
            if (host.isNotBlank() && port > 0) {
                // Logs only whether credentials are present, never the credentials themselves.
                Log.d(TAG, "Using SOCKS5 proxy: $host:$port (auth: ${if (username.isNotEmpty()) "yes" else "no"})")
                HttpClient(OkHttp) {
                    install(ContentNegotiation) { json(jsonParser) }
                    cookiesStorage?.let { storage ->
                        install(HttpCookies) { this.storage = storage }
                    }
                    engine {
                        config {
                            // The 30-second timeouts apply only when a proxy is in use; the other
                            // clients keep engine defaults.
                            connectTimeout(30, TimeUnit.SECONDS)
                            readTimeout(30, TimeUnit.SECONDS)
                            writeTimeout(30, TimeUnit.SECONDS)
                        }
                        // The address is left unresolved here, so building the client does no DNS
                        // lookup.
                        proxy = Proxy(Proxy.Type.SOCKS, InetSocketAddress.createUnresolved(host, port))
                        // Proxy auth is set up only when both username and password are non-empty.
                        // A SOCKS5 proxy's user/password method asks java.net's default
                        // Authenticator; OkHttp's own authenticators answer HTTP proxies only.
                        if (username.isNotEmpty() && password.isNotEmpty()) {
                            Authenticator.setDefault(object : Authenticator() {
                                override fun getPasswordAuthentication(): PasswordAuthentication? =
                                    if (requestingProtocol == "SOCKS5" && requestingHost == host && requestingPort == port) {
                                        PasswordAuthentication(username, password.toCharArray())
                                    } else null
                            })
                        }
                    }
                }
            } else {
                SentryLogcatAdapter.w(TAG, "Proxy configuration invalid: host=$host, port=$port")
                HttpClient(OkHttp) {
                    install(ContentNegotiation) { json(jsonParser) }
                    cookiesStorage?.let { storage ->
                        install(HttpCookies) { this.storage = storage }
                    }
                }
            }
        } else {
            HttpClient(OkHttp) {
                install(ContentNegotiation) { json(jsonParser) }
                cookiesStorage?.let { storage ->
                    install(HttpCookies) { this.storage = storage }
                }
            }
        }
    }

    // Takes "detail", then "error", then "message" from a JSON object body; null if none or not parseable
    private fun extractApiMessage(text: String): String? {
        return runCatching {
            val element = jsonParser.parseToJsonElement(text)
            if (element is JsonObject) {
                val detail = element["detail"]?.jsonPrimitive?.contentOrNull
                val error = element["error"]?.jsonPrimitive?.contentOrNull
                val message = element["message"]?.jsonPrimitive?.contentOrNull
                detail ?: error ?: message
            } else {
                null
            }
        }.getOrNull()
    }

    /**
     * Any decode failure becomes an IllegalStateException that carries the operation name, the
     * server's own message if present, and the start of the body.
     */
    private inline fun <reified T> decodeOrThrow(operation: String, text: String): T {
        try {
            return jsonParser.decodeFromString(jsonParser.serializersModule.serializer<T>(), text)
        } catch (e: Exception) {
            val apiMessage = extractApiMessage(text)
            // Newlines are flattened to keep the message on one line; a 1,000-char body keeps only
            // its first 220 chars.
            val snippet = text.replace("\n", " ").take(220)
            val messagePart = apiMessage?.let { "Сообщение: $it. " } ?: ""
            throw IllegalStateException(
                "$operation: не удалось разобрать ответ сервера. ${messagePart}Ответ: $snippet",
                e
            )
        }
    }

    
    /**
     * Загружает ленту Rutube, пробуя несколько slug: основной, main_page, new_main_page, main.
     */
    suspend fun getFeed(feedSlug: String = "main_page"): Result<FeedResponse> {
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

    // Search requests (suggestions, video search, combined search and channel search) against the Rutube API.
    suspend fun getSearchSuggestions(query: String): Result<SearchSuggestionsResponse> = runCatching {
        Log.d("RutubeApiService", "Loading search suggestions for query: $query")
        // Percent-encodes the query so characters like & or spaces cannot split the URL's query
        // string; "a&b" is sent as "a%26b".
        val encodedQuery = query.encodeURLParameter()
        
        val url = "https://rutube.ru/api/search/suggest?query=$encodedQuery&client=wdp"
        Log.d("RutubeApiService", "Search suggestions URL: $url")
        
        // A network error or a body that doesn't match the expected type throws here. runCatching
        // turns it into a failed Result, and onFailure only logs it before returning that same
        // Result.
        val result = client.get(url).body<SearchSuggestionsResponse>()
        Log.d("RutubeApiService", "Search suggestions loaded successfully, count: ${result.items.size}")
        result
    }.onFailure { error ->
        Log.e("RutubeApiService", "Failed to load search suggestions for query: $query", error)
    }
    suspend fun searchChannels(query: String, page: Int = 1): Result<SearchResultsResponse> = runCatching {
        Log.d("RutubeApiService", "Searching videos for query: $query, page: $page")
        val encodedQuery = query.encodeURLParameter()
        
        // Same endpoint and parameters as searchCombined. Only the decoded type,
        // SearchResultsResponse, differs. page is passed through unchecked and defaults to 1.
        val url = "https://rutube.ru/api/search/combined/video_playlist?query=$encodedQuery&client=wdp&page=$page"
        Log.d("RutubeApiService", "Search URL: $url")
        
        val result = client.get(url).body<SearchResultsResponse>()
        Log.d("RutubeApiService", "Search completed successfully, results count: ${result.results.size}")
        result
    }.onFailure { error ->
        Log.e("RutubeApiService", "Failed to search for query: $query", error)
    }
    
    suspend fun searchCombined(query: String, page: Int = 1): Result<CombinedSearchResponse> = runCatching {
        Log.d("RutubeApiService", "Combined search for query: $query, page: $page")
        val encodedQuery = query.encodeURLParameter()
        
        val url = "https://rutube.ru/api/search/combined/video_playlist?query=$encodedQuery&client=wdp&page=$page"
        Log.d("RutubeApiService", "Combined search URL: $url")
        
        val result = client.get(url).body<CombinedSearchResponse>()
        Log.d("RutubeApiService", "Combined search completed, results count: ${result.results.size}")
        result
    }.onFailure { error ->
        Log.e("RutubeApiService", "Failed combined search for query: $query", error)
        // Only searchCombined reports failures to Sentry. Each event is tagged with the method
        // name and the raw, unencoded query.
        Sentry.captureException(error) { scope ->
            scope.setTag("api_method", "searchCombined")
            scope.setTag("query", query)
            scope.level = SentryLevel.ERROR
        }
    }

    suspend fun searchChannelsOnly(query: String): Result<CombinedSearchResponse> = runCatching {
        Log.d("RutubeApiService", "Searching channels for query: $query")
        val encodedQuery = query.encodeURLParameter()
        
        // Always requests page 1 and asks for the video_count and is_official fields.
        val url = "https://rutube.ru/api/search/combined/cards/list?query=$encodedQuery&fields=video_count,is_official&client=wdp&page=1"
        Log.d("RutubeApiService", "Channels search URL: $url")
        
        val result = client.get(url).body<CombinedSearchResponse>()
        Log.d("RutubeApiService", "Channels search completed, results count: ${result.results.size}")
        result
    }.onFailure { error ->
        Log.e("RutubeApiService", "Failed channels search for query: $query", error)
    }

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
            Unit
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
            Unit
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
        Unit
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
        Unit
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

    /**
     * Any failure, whether network or parsing, is logged through SentryLogcatAdapter and returned
     * as Result.failure instead of being thrown.
     */
    suspend fun getLikedVideos(limit: Int): Result<LikedVideosResponse> {
        return runCatching {
            Log.d(TAG, "Loading liked videos, limit: $limit")
            // Items whose origin type is rshorts are excluded on the server side.
            val url = "$SITE_URL/api/v2/reactions/videos/liked/?client=$CLIENT_NAME&limit=$limit&origin_type_exclude=rshorts"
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
            val url = "$SITE_URL/api/profile/user/$channelId/?client=$CLIENT_NAME"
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
            val url = "$SITE_URL/api/video/person/$channelId/?client=$CLIENT_NAME&origin__type=rtb,rst,ifrm,rspa,vppl&page=$page"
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
            val url = "$SITE_URL/api/metainfo/channel/$channelId?client=$CLIENT_NAME&limit=$limit&page=$page"
            Log.d(TAG, "Channel projects URL: $url")
            val response = client.get(url).body<ChannelProjectsResponse>()
            Log.d(TAG, "Channel projects loaded: ${response.results.size} projects")
            response
        }.onFailure { error ->
            SentryLogcatAdapter.e(TAG, "Failed to load channel projects for $channelId", error)
        }
    }

    
    
    
    suspend fun getProjectDetails(projectId: Long): Result<ProjectDetails> {
        // Every Throwable is caught, so callers always get a Result and never an exception.
        return try {
            Log.d(TAG, "Loading project details for ID: $projectId")
            val url = "$API_URL/metainfo/tv/$projectId?client=$CLIENT_PARAM"
            Log.d(TAG, "Project details URL: $url")
            val response: ProjectDetails = client.get(url).body()
            Log.d(TAG, "Project details loaded: ${response.name}")
            Result.success(response)
        } catch (e: Throwable) {
            SentryLogcatAdapter.e(TAG, "Failed to load project details for $projectId", e)
            Result.failure(e)
        }
    }
    
    
    suspend fun getProjectVideos(
        projectId: Long,
        page: Int = 1,
        season: Int? = null,
        limit: Int = 30
    ): Result<ProjectVideosResponse> {
        return try {
            Log.d(TAG, "Loading project videos for ID: $projectId, page: $page, season: $season")
            
            // Appended last with its own leading "&", so a null season leaves the query ending at
            // client. For example, projectId 5, page 2 and season 1 give
            // ".../metainfo/tv/5/video/?sort=series_a&show_hidden_videos=False&page=2&limit=30&client=wdp&season=1".
            val seasonParam = if (season != null) "&season=$season" else ""
            val url = "$API_URL/metainfo/tv/$projectId/video/?" +
                 "sort=series_a&" +
                 "show_hidden_videos=False&" +
                 "page=$page&" +
                 "limit=$limit&" +
                 "client=$CLIENT_PARAM" +
                 seasonParam
                 
            Log.d(TAG, "Project videos URL: $url")
            
            val response: ProjectVideosResponse = client.get(url).body()
            Log.d(TAG, "Project videos loaded: ${response.results.size} videos")
            Result.success(response)
        } catch (e: Throwable) {
            SentryLogcatAdapter.e(TAG, "Failed to load project videos for $projectId", e)
            Result.failure(e)
        }
    }
    
    
    suspend fun getChannelPlaylists(channelId: Long, page: Int = 1): Result<ChannelPlaylistsResponse> {
        // Like the other calls, failures come back as Result.failure rather than being thrown.
        return try {
            Log.d(TAG, "=== getChannelPlaylists START ===")
            Log.d(TAG, "Loading playlists for channel: $channelId, page: $page")
            
            val url = "$API_URL/playlist/user/$channelId?client=$CLIENT_PARAM&page=$page"
            Log.d(TAG, "Channel playlists URL: $url")
            
            val response: ChannelPlaylistsResponse = try {
                val loaded: ChannelPlaylistsResponse = client.get(url).body()
                Log.d(TAG, "Channel playlists loaded: ${loaded.results.size} playlists")
                loaded.results.forEach { playlist ->
                    Log.d(TAG, "  Playlist: id=${playlist.id}, title=${playlist.title}, videos=${playlist.videosCount}")
                }
                loaded
            } catch (e: Exception) {
                SentryLogcatAdapter.e(TAG, "Exception in getChannelPlaylists", e)
                // Reported here at ERROR with the request URL and channel tags, then reported
                // again at WARNING by the outer catch.
                Sentry.captureException(e) { scope ->
                    scope.setTag("api_method", "getChannelPlaylists")
                    scope.setTag("channel_id", channelId.toString())
                    scope.setExtra("url", "$API_URL/playlist/user/$channelId?client=$CLIENT_PARAM&page=$page")
                    scope.level = SentryLevel.ERROR
                }
                // Rethrown so the outer catch returns Result.failure. Only Exception subclasses
                // pass through this block, so any other Throwable reaches Sentry only at WARNING
                // level, without the URL.
                throw e
            }
            
            Result.success(response)
        } catch (e: Throwable) {
            SentryLogcatAdapter.e(TAG, "Failed to load playlists for channel $channelId", e)
            
            Sentry.captureException(e) { scope ->
                scope.setTag("api_method", "getChannelPlaylists")
                scope.setTag("channel_id", channelId.toString())
                scope.level = SentryLevel.WARNING
            }
            
            Result.failure(e)
        }
    }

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
        Unit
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
            Unit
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

    companion object {
        private const val API_URL = "https://rutube.ru/api"

        private const val SITE_URL = "https://rutube.ru"

        /**
         * Every request sends this value as the client query parameter.
         */
        private const val CLIENT_NAME = "wdp"

        /**
         * Sent as the client query parameter on every request this class builds.
         */
        private const val CLIENT_PARAM = "wdp"

        private const val BASE_URL = "https://rutube.ru/pangolin/api/web"

        private const val TAG = "RutubeApiService"

        private const val V2 = "https://rutube.ru/pangolin/api/web/v2"

        private const val V3 = "https://rutube.ru/pangolin/api/web/v3"
    }
}
