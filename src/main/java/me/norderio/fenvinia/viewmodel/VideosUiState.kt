/*
 * Sealed set of states for one resource's video list: idle, loading, loaded videos, or an error
 * message.
 */
package me.norderio.fenvinia.viewmodel

import me.norderio.fenvinia.data.models.Video

/**
 * UI state for videos loading
 */
sealed interface VideosUiState {
    object Idle : VideosUiState
    object Loading : VideosUiState
    data class Success(val videos: List<Video>) : VideosUiState
    data class Error(val message: String) : VideosUiState
}
