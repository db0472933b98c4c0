/*
 * Loads the continue-watching list and a page of watch history from the API service, and exposes
 * each result through its own read-only StateFlow of WatchHistoryState, which starts at Idle. Each
 * load call runs a coroutine in viewModelScope. It sets Loading, then sets Success with the
 * response results or Error with the exception message, falling back to a fixed text. The view
 * model owns the service and closes it when it is cleared.
 */
package me.norderio.fenvinia.ui.viewmodel

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

import me.norderio.fenvinia.data.api.RutubeApiService

class WatchHistoryViewModel(application: Application) : AndroidViewModel(application) {
    
    private val apiService = RutubeApiService(application)
    
    private val _continueWatchingState = MutableStateFlow<WatchHistoryState>(WatchHistoryState.Idle)
    val continueWatchingState: StateFlow<WatchHistoryState> = _continueWatchingState.asStateFlow()
    
    private val _historyState = MutableStateFlow<WatchHistoryState>(WatchHistoryState.Idle)
    val historyState: StateFlow<WatchHistoryState> = _historyState.asStateFlow()
    
    /**
     * Calling this again while a load is running starts a second coroutine, and whichever one
     * finishes last sets the final state.
     */
    fun loadContinueWatching() {
        viewModelScope.launch {
            _continueWatchingState.value = WatchHistoryState.Loading
            
            apiService.getContinueWatching()
                .onSuccess { response ->
                    _continueWatchingState.value = WatchHistoryState.Success(response.results)
                }
                .onFailure { error ->
                    _continueWatchingState.value = WatchHistoryState.Error(
                        error.message ?: "Не удалось загрузить историю просмотра"
                    )
                }
        }
    }
    
    /**
     * Each call replaces the whole Success list instead of appending to it, so loading page 2
     * leaves only page 2's items (up to 20) in the state.
     */
    fun loadWatchHistory(page: Int = 1) {
        viewModelScope.launch {
            _historyState.value = WatchHistoryState.Loading
            
            apiService.getWatchHistory(page, limit = 20)
                .onSuccess { response ->
                    _historyState.value = WatchHistoryState.Success(response.results)
                }
                .onFailure { error ->
                    _historyState.value = WatchHistoryState.Error(
                        error.message ?: "Не удалось загрузить историю просмотра"
                    )
                }
        }
    }
    
    override fun onCleared() {
        super.onCleared()
        apiService.close()
    }
}
