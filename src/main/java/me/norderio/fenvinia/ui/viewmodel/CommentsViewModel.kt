/*
 * Loads comments for one video through RutubeApiService and exposes the outcome to the UI as a
 * CommentsState flow. Each loadComments call moves the state to Loading, then either to Success
 * with the page's comments, total count and next-page flag, or to Error with a message. The view
 * model owns the API service and closes it in onCleared.
 */
package me.norderio.fenvinia.ui.viewmodel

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
import me.norderio.fenvinia.data.models.Comment

class CommentsViewModel(application: Application) : AndroidViewModel(application) {

    private val apiService = RutubeApiService(application)

    private val _commentsState = MutableStateFlow<CommentsState>(CommentsState.Idle)
    val commentsState: StateFlow<CommentsState> = _commentsState.asStateFlow()

    /**
     * Загрузить комментарии к видео
     */
    fun loadComments(videoId: String, page: Int = 1) {
        // Every call, including one with page greater than 1, replaces the state with only that
        // page's results, so earlier pages are not kept.
        viewModelScope.launch {
            _commentsState.value = CommentsState.Loading

            try {
                // Failures arrive two ways: a failed Result goes to onFailure, and an exception
                // thrown by the call is caught below. Both end in Error and are logged through
                // Sentry's logcat adapter.
                apiService.getVideoComments(
                    videoId = videoId,
                    sortBy = "likes",
                    page = page
                ).onSuccess { commentsResponse ->
                    _commentsState.value = CommentsState.Success(
                        comments = commentsResponse.results,
                        totalCount = commentsResponse.commentsCount,
                        hasNext = commentsResponse.hasNext
                    )
                    Log.d("CommentsViewModel", "Loaded ${commentsResponse.results.size} comments")
                }.onFailure { error ->
                    _commentsState.value = CommentsState.Error(
                        error.message ?: "Не удалось загрузить комментарии"
                    )
                    SentryLogcatAdapter.e("CommentsViewModel", "Failed to load comments", error)
                }
            } catch (e: Exception) {
                _commentsState.value = CommentsState.Error(
                    e.message ?: "Ошибка загрузки комментариев"
                )
                SentryLogcatAdapter.e("CommentsViewModel", "Exception while loading comments", e)
            }
        }
    }

    override fun onCleared() {
        super.onCleared()
        // Closing here ties the service's lifetime to this view model, so nothing should reach
        // apiService after onCleared.
        apiService.close()
    }

    sealed interface CommentsState {
        object Idle : CommentsState
        object Loading : CommentsState
        data class Success(
            val comments: List<Comment>,
            val totalCount: Int,
            val hasNext: Boolean
        ) : CommentsState
        data class Error(val message: String) : CommentsState
    }
}
