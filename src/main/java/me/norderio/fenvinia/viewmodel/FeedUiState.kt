/*
 * Sealed set of states for loading the feed: idle, loading, a loaded feed, or an error message.
 */
package me.norderio.fenvinia.viewmodel

import me.norderio.fenvinia.data.models.Feed

/**
 * UI state for feed loading
 */
sealed interface FeedUiState {
    object Idle : FeedUiState
    object Loading : FeedUiState
    data class Success(val feed: Feed) : FeedUiState
    data class Error(val message: String) : FeedUiState
}
