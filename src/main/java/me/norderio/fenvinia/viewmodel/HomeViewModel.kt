/*
 * Drives the home screen by loading the feed first and then the videos for one resource. loadFeed
 * publishes its progress in feedState, and on success it calls loadVideos for either the
 * recommendations sentinel or the first usable resource, depending on whether the caller says the
 * user is authenticated. loadVideos keeps one VideosUiState per resource URL in videosState, which
 * acts as a cache, and records the requested URL in selectedResourceUrl. Both methods run their
 * requests in viewModelScope. Both rewrite not-found or authorization failures into an
 * AUTH_ERROR-prefixed message only when an authenticated session is implied. The API service is
 * closed in onCleared.
 */
package me.norderio.fenvinia.viewmodel

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import io.sentry.android.core.SentryLogcatAdapter
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import me.norderio.fenvinia.data.api.RutubeApiService
import me.norderio.fenvinia.data.preferences.PreferencesManager

/**
 * ViewModel for home screen with FeedTabs
 */
class HomeViewModel(application: Application) : AndroidViewModel(application) {

    companion object {
        /**
         * Sentinel key that loadVideos sends to getRecommendations instead of getResourceVideos;
         * it also serves as the recommendations entry's key in videosState.
         */
        private const val RECOMMENDATIONS_URL = "recommendations://for_you"
    }

    private val apiService = RutubeApiService(application)
    private val preferencesManager = PreferencesManager(application)

    private val _feedState = MutableStateFlow<FeedUiState>(FeedUiState.Idle)
    val feedState: StateFlow<FeedUiState> = _feedState.asStateFlow()

    /**
     * Each update builds a new map with the plus operator rather than mutating in place, so
     * collectors see a changed value; other resources' entries are preserved.
     */
    private val _videosState = MutableStateFlow<Map<String, VideosUiState>>(emptyMap())
    val videosState: StateFlow<Map<String, VideosUiState>> = _videosState.asStateFlow()

    /**
     * Stays null until the first loadVideos call and is set before the cache check, so reselecting
     * an already loaded resource still updates it.
     */
    private val _selectedResourceUrl = MutableStateFlow<String?>(null)
    val selectedResourceUrl: StateFlow<String?> = _selectedResourceUrl.asStateFlow()

    /**
     * Load feed (left menu) - tabs and resources
     */
    fun loadFeed(isAuthenticated: Boolean) {
        viewModelScope.launch {
            // Set inside the coroutine, so every call resets the state to Loading before its own
            // request runs.
            _feedState.value = FeedUiState.Loading
            apiService.getFeed()
                .onSuccess { response ->
                    val feed = response.result?.feed
                    if (feed != null) {
                        _feedState.value = FeedUiState.Success(feed)
                        Log.d("HomeViewModel", "Feed loaded, isAuthenticated: $isAuthenticated")
                        if (!isAuthenticated) {
                            // Auto-load first resource for non-authenticated users
                             val firstResource = feed.tabs.flatMap { it.resources }
                                 .firstOrNull { !it.url.contains("widget_type=") && !it.url.contains("banner") }
                             // If every resource is filtered out, no video load starts and
                             // videosState stays unchanged.
                             if (firstResource != null) {
                                 loadVideos(firstResource.url)
                             }
                        } else {
                            // Load recommendations for authenticated users
                            loadVideos(RECOMMENDATIONS_URL)
                        }

                    } else {
                        _feedState.value = FeedUiState.Error("Не удалось загрузить ленту (пустой ответ сервера)")
                    }
                }
                .onFailure { error ->
                    SentryLogcatAdapter.e("HomeViewModel", "Failed to load feed", error)
                    val errorMsg = error.message ?: "Неизвестная ошибка"
                    // The match is a case-insensitive substring test on the exception message, so
                    // "HTTP 404" and "Forbidden" both qualify; a null message falls back to the
                    // generic text, which matches none of these terms.
                    if (errorMsg.contains("404", ignoreCase = true) || 
                        errorMsg.contains("was not found", ignoreCase = true) ||
                        errorMsg.contains("unauthorized", ignoreCase = true) ||
                        errorMsg.contains("forbidden", ignoreCase = true)) {
                        
                        // Only a supposedly authenticated session turns these failures into the
                        // AUTH_ERROR-prefixed message; otherwise the raw message is kept.
                        if (isAuthenticated) {
                            // If we were logged in, but API returns 404/Unauthorized, session IS broken
                            _feedState.value = FeedUiState.Error("AUTH_ERROR: Ошибка авторизации. Пожалуйста, войдите в аккаунт заново.")
                        } else {
                            // If NOT authenticated, show the error as is.
                            _feedState.value = FeedUiState.Error(errorMsg)
                        }
                    } else {
                        _feedState.value = FeedUiState.Error(errorMsg)
                    }
                }
        }
    }

    /**
     * Load videos for specific resource (resource_url from feed)
     */
    fun loadVideos(resourceUrl: String, forceRefresh: Boolean = false) {
        _selectedResourceUrl.value = resourceUrl
        
        // Don't reload if already loaded ONLY if not forcing refresh
        if (!forceRefresh && _videosState.value[resourceUrl] is VideosUiState.Success) {
            return
        }

        viewModelScope.launch {
            // Replaces any earlier Error or Success for this key while the request runs.
            _videosState.value = _videosState.value + (resourceUrl to VideosUiState.Loading)
            
            val result = if (resourceUrl == RECOMMENDATIONS_URL) {
                apiService.getRecommendations()
            } else {
                apiService.getResourceVideos(resourceUrl)
            }
            
            result
                .onSuccess { response ->
                    if (response.results.isEmpty()) {
                        Log.d("HomeViewModel", "Empty results from $resourceUrl, skipping")
                        _videosState.value = _videosState.value + (resourceUrl to VideosUiState.Success(emptyList()))
                    } else {
                        _videosState.value = _videosState.value + (resourceUrl to VideosUiState.Success(response.results))
                    }
                }
                .onFailure { error ->
                    val errorMsg = error.message ?: "Ошибка загрузки"
                    val displayMsg = if (errorMsg.contains("404", ignoreCase = true) || 
                                        errorMsg.contains("was not found", ignoreCase = true) ||
                                        errorMsg.contains("unauthorized", ignoreCase = true) ||
                                        errorMsg.contains("forbidden", ignoreCase = true)) {
                        // Auth-like failures become the AUTH_ERROR message only for the
                        // recommendations key; ordinary resources keep the original text.
                        if (resourceUrl == RECOMMENDATIONS_URL) {
                            "AUTH_ERROR: Ошибка авторизации. Пожалуйста, войдите в аккаунт заново."
                        } else {
                            errorMsg
                        }
                    } else {
                        errorMsg
                    }
                    _videosState.value = _videosState.value + (resourceUrl to VideosUiState.Error(displayMsg))
                }
        }
    }

    /**
     * Returns whatever the preferences manager holds, and may be null.
     */
    fun getVisibleResources(): Set<String>? = preferencesManager.getVisibleResources()

    fun setVisibleResources(resourceUrls: Set<String>) {
        preferencesManager.setVisibleResources(resourceUrls)
    }

    override fun onCleared() {
        super.onCleared()
        // Called after super.onCleared when the view model is discarded, so no further requests
        // should be started on this service.
        apiService.close()
    }
}
