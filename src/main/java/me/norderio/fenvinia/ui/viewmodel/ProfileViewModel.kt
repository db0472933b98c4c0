/*
 * Holds the profile screen's four data sets (subscriptions, liked videos, watch history and
 * notifications), each in its own StateFlow that moves from Idle to Loading and then to Success or
 * Error. Each load method launches a coroutine in viewModelScope and publishes Loading. It then
 * calls the shared RutubeApiService and turns the returned Result into the matching state. The
 * four flows share no data, so each can be loaded, failed or cleared on its own. The service is
 * created with the view model and closed in onCleared.
 */
package me.norderio.fenvinia.ui.viewmodel

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import me.norderio.fenvinia.data.api.RutubeApiService
import me.norderio.fenvinia.data.models.Notification
import me.norderio.fenvinia.data.models.Subscription
import me.norderio.fenvinia.data.models.Video
import me.norderio.fenvinia.data.models.WatchHistoryItem

class ProfileViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * One service instance serves all four loads, and this view model owns it, closing it in
     * onCleared.
     */
    private val apiService = RutubeApiService(application)

    // Subscriptions state
    sealed interface SubscriptionsState {
        // Idle means either nothing has been requested yet or the data was cleared. The same
        // four-state shape is repeated for each data set below.
        object Idle : SubscriptionsState
        object Loading : SubscriptionsState
        data class Success(val subscriptions: List<Subscription>) : SubscriptionsState
        data class Error(val message: String) : SubscriptionsState
    }

    /**
     * The mutable flow stays private, so only this class changes the state, while screens collect
     * the read-only view.
     */
    private val _subscriptionsState = MutableStateFlow<SubscriptionsState>(SubscriptionsState.Idle)
    val subscriptionsState: StateFlow<SubscriptionsState> = _subscriptionsState.asStateFlow()

    // Liked videos state
    sealed interface LikedVideosState {
        object Idle : LikedVideosState
        object Loading : LikedVideosState
        data class Success(val videos: List<Video>) : LikedVideosState
        data class Error(val message: String) : LikedVideosState
    }

    private val _likedVideosState = MutableStateFlow<LikedVideosState>(LikedVideosState.Idle)
    val likedVideosState: StateFlow<LikedVideosState> = _likedVideosState.asStateFlow()

    // History state
    sealed interface HistoryState {
        object Idle : HistoryState
        object Loading : HistoryState
        data class Success(val history: List<WatchHistoryItem>) : HistoryState
        data class Error(val message: String) : HistoryState
    }

    private val _historyState = MutableStateFlow<HistoryState>(HistoryState.Idle)
    val historyState: StateFlow<HistoryState> = _historyState.asStateFlow()

    // Notifications state
    sealed interface NotificationsState {
        object Idle : NotificationsState
        object Loading : NotificationsState
        data class Success(val notifications: List<Notification>) : NotificationsState
        data class Error(val message: String) : NotificationsState
    }

    private val _notificationsState = MutableStateFlow<NotificationsState>(NotificationsState.Idle)
    val notificationsState: StateFlow<NotificationsState> = _notificationsState.asStateFlow()

    /**
     * Очищает все данные профиля
     */
    fun clearData() {
        // Only resets the published states. A load that is already running is not cancelled, so it
        // can still replace Idle with its Success or Error when it finishes.
        _subscriptionsState.value = SubscriptionsState.Idle
        _likedVideosState.value = LikedVideosState.Idle
        _historyState.value = HistoryState.Idle
        _notificationsState.value = NotificationsState.Idle
        Log.d("ProfileViewModel", "Profile data cleared")
    }

    /**
     * Загружает подписки пользователя
     */
    fun loadSubscriptions() {
        // Each call launches a new coroutine without cancelling earlier ones. Overlapping calls
        // therefore all write the state, and the one that finishes last decides it.
        viewModelScope.launch {
            // Loading is published before the request, so the screen can show progress while the
            // call suspends.
            _subscriptionsState.value = SubscriptionsState.Loading

            try {
                val result = apiService.getSubscriptions()

                // The service reports failures through the returned Result. A Result is either
                // success or failure, so exactly one of these two blocks sets the state.
                result.onSuccess { response ->
                    Log.d("ProfileViewModel", "Loaded ${response.results.size} subscriptions")
                    _subscriptionsState.value = SubscriptionsState.Success(response.results)
                }.onFailure { error ->
                    Log.e("ProfileViewModel", "Failed to load subscriptions", error)
                    // A failure with a null message still yields a non-null Error text through the
                    // fallback string.
                    _subscriptionsState.value = SubscriptionsState.Error(
                        error.message ?: "Неизвестная ошибка"
                    )
                }
            } catch (e: Exception) {
                // Handles exceptions thrown out of the call itself rather than wrapped in its
                // Result, and uses a different fallback text from the onFailure path.
                Log.e("ProfileViewModel", "Error loading subscriptions", e)
                _subscriptionsState.value = SubscriptionsState.Error(
                    e.message ?: "Ошибка загрузки"
                )
            }
        }
    }

    /**
     * Загружает понравившиеся видео
     */
    fun loadLikedVideos() {
        viewModelScope.launch {
            _likedVideosState.value = LikedVideosState.Loading

            try {
                // Only the first 20 liked videos are requested and there is no paging, so a
                // repeated call replaces the list rather than appending to it.
                val result = apiService.getLikedVideos(limit = 20)

                result.onSuccess { response ->
                    Log.d("ProfileViewModel", "Loaded ${response.results.size} liked videos")
                    _likedVideosState.value = LikedVideosState.Success(response.results)
                }.onFailure { error ->
                    Log.e("ProfileViewModel", "Failed to load liked videos", error)
                    _likedVideosState.value = LikedVideosState.Error(
                        error.message ?: "Неизвестная ошибка"
                    )
                }
            } catch (e: Exception) {
                Log.e("ProfileViewModel", "Error loading liked videos", e)
                _likedVideosState.value = LikedVideosState.Error(
                    e.message ?: "Ошибка загрузки"
                )
            }
        }
    }

    /**
     * Загружает историю просмотров
     */
    fun loadHistory() {
        viewModelScope.launch {
            _historyState.value = HistoryState.Loading

            try {
                // Always requests page 1 with 20 entries, and the Success state replaces the whole
                // history list.
                val result = apiService.getWatchHistory(page = 1, limit = 20)

                result.onSuccess { response ->
                    Log.d("ProfileViewModel", "Loaded ${response.results.size} history items")
                    _historyState.value = HistoryState.Success(response.results)
                }.onFailure { error ->
                    Log.e("ProfileViewModel", "Failed to load history", error)
                    _historyState.value = HistoryState.Error(
                        error.message ?: "Неизвестная ошибка"
                    )
                }
            } catch (e: Exception) {
                Log.e("ProfileViewModel", "Error loading history", e)
                _historyState.value = HistoryState.Error(
                    e.message ?: "Ошибка загрузки"
                )
            }
        }
    }

    /**
     * Загружает уведомления
     */
    fun loadNotifications() {
        viewModelScope.launch {
            _notificationsState.value = NotificationsState.Loading

            try {
                val result = apiService.getNotifications(1)

                result.onSuccess { response ->
                    Log.d("ProfileViewModel", "Loaded ${response.results.size} notifications, unread: ${response.unreadCount}")
                    // unreadCount is only logged, and the state keeps just the notification list.
                    _notificationsState.value = NotificationsState.Success(response.results)
                }.onFailure { error ->
                    Log.e("ProfileViewModel", "Failed to load notifications", error)
                    _notificationsState.value = NotificationsState.Error(
                        error.message ?: "Неизвестная ошибка"
                    )
                }
            } catch (e: Exception) {
                Log.e("ProfileViewModel", "Error loading notifications", e)
                _notificationsState.value = NotificationsState.Error(
                    e.message ?: "Ошибка загрузки"
                )
            }
        }
    }

    override fun onCleared() {
        super.onCleared()
        // By the time this runs, the framework has already cancelled viewModelScope. The service
        // is closed here because nothing else in this class releases it.
        apiService.close()
    }
}
