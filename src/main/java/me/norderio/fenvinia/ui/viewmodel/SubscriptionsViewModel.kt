/*
 * Loads the user's subscriptions through an API service that this ViewModel creates and owns. It
 * drops deleted or banned entries and publishes the outcome as a StateFlow. The state starts at
 * Idle and moves to Loading, then to Success or Error, only when loadSubscriptions runs. On
 * success the kept channel ids also go to the repository, and the service is closed in onCleared.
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
import me.norderio.fenvinia.data.models.Subscription
import me.norderio.fenvinia.data.repository.SubscriptionsRepository

class SubscriptionsViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Idle means nothing has been requested yet, which lets the UI tell it apart from a fetch in
     * progress.
     */
    sealed interface SubscriptionsState {
        object Idle : SubscriptionsState
        object Loading : SubscriptionsState
        data class Success(val subscriptions: List<Subscription>, val total: Int) : SubscriptionsState
        data class Error(val message: String) : SubscriptionsState
    }

    /**
     * Built here from the Application instead of being passed in, so onCleared must close it.
     */
    private val apiService = RutubeApiService(application)

    private val subscriptionsRepository = SubscriptionsRepository(application)

    private val _subscriptionsState = MutableStateFlow<SubscriptionsState>(SubscriptionsState.Idle)
    val subscriptionsState: StateFlow<SubscriptionsState> = _subscriptionsState.asStateFlow()

    fun loadSubscriptions() {
        viewModelScope.launch {
            _subscriptionsState.value = SubscriptionsState.Loading
            try {
                apiService.getSubscriptions()
                    .onSuccess { response ->
                        val activeSubscriptions = response.results
                            .filter { !it.isDeleted && !it.isBanned }
                        _subscriptionsState.value = SubscriptionsState.Success(activeSubscriptions, response.pagination.total)
                        // The list is published before the repository sync. If the sync throws,
                        // the catch below replaces Success with Error.
                        subscriptionsRepository.syncSubscriptions(activeSubscriptions.map { it.channel.id })
                        Log.d("SubscriptionsViewModel", "Loaded ${activeSubscriptions.size} subscriptions")
                    }
                    .onFailure { error ->
                        _subscriptionsState.value = SubscriptionsState.Error(
                            error.message ?: "Не удалось загрузить подписки"
                        )
                        SentryLogcatAdapter.e("SubscriptionsViewModel", "Failed to load subscriptions", error)
                    }
            } catch (e: Exception) {
                _subscriptionsState.value = SubscriptionsState.Error(
                    e.message ?: "Ошибка загрузки подписок"
                )
                SentryLogcatAdapter.e("SubscriptionsViewModel", "Exception while loading subscriptions", e)
            }
        }
    }

    override fun onCleared() {
        super.onCleared()
        // Closes the service this class created. Nothing else holds a reference to it.
        apiService.close()
    }
}
