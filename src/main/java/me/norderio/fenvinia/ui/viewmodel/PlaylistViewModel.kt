/*
 * Holds one playlist's videos as a StateFlow of Loading, Success or Error for the UI. loadPlaylist
 * fetches page 1 and replaces the state. loadMoreVideos acts only on a Success that reports
 * hasNext, and appends the next page to it.
 */
package me.norderio.fenvinia.ui.viewmodel

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import io.sentry.android.core.SentryLogcatAdapter
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import me.norderio.fenvinia.data.api.RutubeApiService
import me.norderio.fenvinia.data.models.Video

class PlaylistViewModel(
    private val apiService: RutubeApiService
) : ViewModel() {

    /**
     * Success holds the list built up so far and the server's flag for whether more pages exist.
     */
    sealed interface VideosState {
        object Loading : VideosState
        data class Success(val videos: List<Video>, val hasNext: Boolean) : VideosState
        data class Error(val message: String) : VideosState
    }

    private val _videosState = MutableStateFlow<VideosState>(VideosState.Loading)
    val videosState: StateFlow<VideosState> = _videosState.asStateFlow()


    fun loadPlaylist(playlistId: Long) {
        viewModelScope.launch {
            _videosState.value = VideosState.Loading
            try {
                apiService.getPlaylistVideos(playlistId, page = 1)
                    .onSuccess { response ->
                        Log.d("PlaylistViewModel", "Playlist videos loaded: ${response.results.size}")
                        _videosState.value = VideosState.Success(response.results, response.hasNext)
                    }
                    .onFailure { error ->
                        SentryLogcatAdapter.e("PlaylistViewModel", "Failed to load playlist", error)
                        _videosState.value = VideosState.Error(error.message ?: "Ошибка загрузки плейлиста")
                    }
            } catch (e: Exception) {
                SentryLogcatAdapter.e("PlaylistViewModel", "Error loading playlist", e)
                _videosState.value = VideosState.Error(e.message ?: "Ошибка загрузки")
            }
        }
    }

    fun loadMoreVideos(playlistId: Long) {
        val currentState = _videosState.value
        if (currentState is VideosState.Success && currentState.hasNext) {
            viewModelScope.launch {
                try {
                    // Works out the page from the count already loaded, assuming 20 per page. 40
                    // videos give 40/20+1 = 3, and integer division makes 45 give 3 too.
                    val nextPage = (currentState.videos.size / 20) + 1
                    apiService.getPlaylistVideos(playlistId, page = nextPage)
                        .onSuccess { response ->
                            val allVideos = currentState.videos + response.results
                            _videosState.value = VideosState.Success(allVideos, response.hasNext)
                        }
                } catch (e: Exception) {
                    SentryLogcatAdapter.e("PlaylistViewModel", "Error loading more videos", e)
                }
            }
        }
    }
}
