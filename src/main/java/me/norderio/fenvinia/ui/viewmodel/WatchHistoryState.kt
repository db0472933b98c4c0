/*
 * Models a single load's lifecycle: not yet requested, in progress, a list of history items, or an
 * error message.
 */
package me.norderio.fenvinia.ui.viewmodel

import me.norderio.fenvinia.data.models.WatchHistoryItem

sealed interface WatchHistoryState {
    object Idle : WatchHistoryState
    
    object Loading : WatchHistoryState
    
    data class Success(val items: List<WatchHistoryItem>) : WatchHistoryState
    
    data class Error(val message: String) : WatchHistoryState
}
