/*
 * Loads a channel's info, first page of videos, projects and playlists from RutubeApiService and
 * exposes each as its own StateFlow for the screen. loadChannel is the entry point: it resets
 * channel and videos to Loading, fetches info and then videos one after another in one coroutine,
 * and then starts loadProjects and loadPlaylists. Projects and playlists start Idle and fall back
 * to an empty Success on failure, so only channel and videos are ever set to Error. loadMoreVideos
 * appends later pages to an existing video Success, and onCleared closes the shared service.
 */
package me.norderio.fenvinia.ui.viewmodel

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import io.sentry.Sentry
import io.sentry.SentryLevel
import io.sentry.android.core.SentryLogcatAdapter
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import me.norderio.fenvinia.data.api.RutubeApiService
import me.norderio.fenvinia.data.models.ChannelInfo
import me.norderio.fenvinia.data.models.ChannelProject
import me.norderio.fenvinia.data.models.Playlist
import me.norderio.fenvinia.data.models.Video

class ChannelViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * One service instance serves every load in this view model and is closed in onCleared, so no
     * request should be started after clearing.
     */
    private val apiService = RutubeApiService(application)

    sealed interface ChannelState {
        object Loading : ChannelState
        data class Success(val channel: ChannelInfo) : ChannelState
        data class Error(val message: String) : ChannelState
    }

    sealed interface VideosState {
        object Loading : VideosState
        /**
         * hasNext is the server's flag for more pages and is the only gate loadMoreVideos checks
         * before paging.
         */
        data class Success(val videos: List<Video>, val hasNext: Boolean) : VideosState
        data class Error(val message: String) : VideosState
    }

    /**
     * Idle marks a section that has not been requested yet, as distinct from Loading; loadChannel
     * moves both sections out of Idle.
     */
    sealed interface ProjectsState {
        object Idle : ProjectsState
        object Loading : ProjectsState
        data class Success(val projects: List<ChannelProject>, val hasNext: Boolean) : ProjectsState
        data class Error(val message: String) : ProjectsState
    }

    sealed interface PlaylistsState {
        object Idle : PlaylistsState
        object Loading : PlaylistsState
        data class Success(val playlists: List<Playlist>, val hasNext: Boolean) : PlaylistsState
        data class Error(val message: String) : PlaylistsState
    }


    private val _channelState = MutableStateFlow<ChannelState>(ChannelState.Loading)
    val channelState: StateFlow<ChannelState> = _channelState.asStateFlow()

    private val _videosState = MutableStateFlow<VideosState>(VideosState.Loading)
    val videosState: StateFlow<VideosState> = _videosState.asStateFlow()

    private val _projectsState = MutableStateFlow<ProjectsState>(ProjectsState.Idle)
    val projectsState: StateFlow<ProjectsState> = _projectsState.asStateFlow()

    private val _playlistsState = MutableStateFlow<PlaylistsState>(PlaylistsState.Idle)
    val playlistsState: StateFlow<PlaylistsState> = _playlistsState.asStateFlow()


    fun loadChannel(channelId: Long) {
        viewModelScope.launch {
            // Both states are reset before any request, so reloading shows Loading instead of the
            // previous channel's data.
            _channelState.value = ChannelState.Loading
            _videosState.value = VideosState.Loading

            try {
                // Загружаем информацию о канале
                val channelResult = apiService.getChannelInfo(channelId)
                // A Result is either success or failure, so exactly one of this check and the
                // exceptionOrNull block below sets the channel state.
                if (channelResult.isSuccess) {
                    val channel = channelResult.getOrThrow()
                    Log.d("ChannelViewModel", "Channel loaded: ${channel.name}")
                    _channelState.value = ChannelState.Success(channel)
                }
                channelResult.exceptionOrNull()?.let {
                    SentryLogcatAdapter.e("ChannelViewModel", "Failed to load channel", it)
                    _channelState.value = ChannelState.Error(it.message ?: "Ошибка загрузки канала")
                }

                // Загружаем видео канала
                val videosResult = apiService.getChannelVideos(channelId, page = 1)
                // Videos are requested even when channel info failed, so the video list can show
                // Success while the channel shows Error.
                if (videosResult.isSuccess) {
                    val response = videosResult.getOrThrow()
                    Log.d("ChannelViewModel", "Videos loaded: ${response.results.size}")
                    _videosState.value = VideosState.Success(response.results, response.hasNext)
                }
                videosResult.exceptionOrNull()?.let {
                    SentryLogcatAdapter.e("ChannelViewModel", "Failed to load videos", it)
                    _videosState.value = VideosState.Error(it.message ?: "Ошибка загрузки видео")
                }

                // Загружаем секции
                loadProjects(channelId)
                // Each of these launches its own coroutine and returns at once, so both sections
                // load in parallel, and their failures never reach the catch below.
                loadPlaylists(channelId)

            } catch (e: Exception) {
                // Only exceptions thrown rather than returned as a failed Result land here;
                // videosState is not touched, so it stays Loading if the throw came before the
                // videos step.
                SentryLogcatAdapter.e("ChannelViewModel", "Error loading channel", e)
                _channelState.value = ChannelState.Error(e.message ?: "Ошибка загрузки")
            }
        }
    }

    fun loadProjects(channelId: Long) {
        viewModelScope.launch {
            _projectsState.value = ProjectsState.Loading

            try {
                val result = apiService.getChannelProjects(channelId, page = 1)
                if (result.isSuccess) {
                    val response = result.getOrThrow()
                    Log.d("ChannelViewModel", "Projects loaded: ${response.results.size}")
                    _projectsState.value = ProjectsState.Success(response.results, response.hasNext)
                }
                // A failed request still ends in an empty Success, so the screen treats the
                // section as empty rather than showing an error.
                result.exceptionOrNull()?.let {
                    SentryLogcatAdapter.e("ChannelViewModel", "Failed to load projects", it)
                    // Не показываем ошибку для дополнительных секций
                    _projectsState.value = ProjectsState.Success(emptyList(), false)
                }
            } catch (e: Exception) {
                SentryLogcatAdapter.e("ChannelViewModel", "Error loading projects", e)
                _projectsState.value = ProjectsState.Success(emptyList(), false)
            }
        }
    }


    fun loadPlaylists(channelId: Long) {
        Log.d("ChannelViewModel", "=== loadPlaylists START for channel: $channelId ===")

        viewModelScope.launch {
            Log.d("ChannelViewModel", "Setting playlistsState to Loading")
            _playlistsState.value = PlaylistsState.Loading

            Log.d("ChannelViewModel", "Loading playlists for channel: $channelId")

            try {
                val result = apiService.getChannelPlaylists(channelId, page = 1)
                if (result.isSuccess) {
                    val response = result.getOrThrow()

                    Log.d("ChannelViewModel", "Playlists loaded: ${response.results.size} playlists")

                    // Each playlist's title and video count go to the debug log.
                    response.results.forEach { playlist ->
                        Log.d("ChannelViewModel", "  - ${playlist.title} (${playlist.videosCount} videos)")
                    }

                    _playlistsState.value = PlaylistsState.Success(response.results, response.hasNext)
                }
                // A returned failure is reported to Sentry at WARNING level, tagged with the
                // channel id, before the empty fallback is set.
                result.exceptionOrNull()?.let {
                    SentryLogcatAdapter.e("ChannelViewModel", "Failed to load playlists", it)

                    // Логируем в Sentry
                    Sentry.captureException(it) { scope ->
                        scope.setTag("channel_id", channelId.toString())
                        scope.setTag("operation", "load_playlists")
                        scope.setLevel(SentryLevel.WARNING)
                    }

                    _playlistsState.value = PlaylistsState.Success(emptyList(), false)
                }
            } catch (e: Exception) {
                SentryLogcatAdapter.e("ChannelViewModel", "Error loading playlists", e)

                // Логируем в Sentry
                Sentry.captureException(e) { scope ->
                    scope.setTag("channel_id", channelId.toString())
                    // A different operation tag and ERROR level keep thrown exceptions apart from
                    // returned failures in the reports.
                    scope.setTag("operation", "load_playlists_exception")
                    scope.setLevel(SentryLevel.ERROR)
                }

                _playlistsState.value = PlaylistsState.Success(emptyList(), false)
            }
        }
    }

    fun loadMoreVideos(channelId: Long) {
        // The state is read once before launching, and the new list is built from this snapshot,
        // not from whatever the state holds when the response arrives.
        val currentState = _videosState.value
        if (currentState is VideosState.Success && currentState.hasNext) {
            viewModelScope.launch {
                try {
                    // The page number assumes 20 videos per page: 40 loaded gives 40/20+1 = page
                    // 3, and 45 loaded also gives page 3 because integer division drops the
                    // remainder.
                    val nextPage = (currentState.videos.size / 20) + 1
                    val result = apiService.getChannelVideos(channelId, page = nextPage)
                    // A returned failure leaves the current list and hasNext unchanged and is not
                    // logged.
                    if (result.isSuccess) {
                        val response = result.getOrThrow()
                        val allVideos = currentState.videos + response.results
                        _videosState.value = VideosState.Success(allVideos, response.hasNext)
                    }

                } catch (e: Exception) {
                    SentryLogcatAdapter.e("ChannelViewModel", "Error loading more videos", e)
                }
            }
        }
    }

    /**
     * The service is closed after the base cleanup, which cancels viewModelScope and any load
     * still running.
     */
    override fun onCleared() {
        super.onCleared()
        apiService.close()
    }
}
