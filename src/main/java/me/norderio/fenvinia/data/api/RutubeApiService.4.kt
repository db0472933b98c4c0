package me.norderio.fenvinia.data.api

import android.util.Log
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.http.encodeURLParameter
import io.sentry.Sentry
import io.sentry.SentryLevel
import me.norderio.fenvinia.data.model.CombinedSearchResponse
import me.norderio.fenvinia.data.model.SearchResultsResponse
import me.norderio.fenvinia.data.model.SearchSuggestionsResponse

class RutubeApiService(
    private val client: HttpClient
) {

    companion object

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
}
