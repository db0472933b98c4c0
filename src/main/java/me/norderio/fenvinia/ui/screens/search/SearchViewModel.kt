/*
 * Drives a search screen through one SearchUiState flow. Typed text goes into the state and into a
 * debounced flow that loads suggestions. An explicit search loads first-page results and channels
 * in parallel, and later calls append more pages. Each load runs in its own tracked job, and a new
 * search or a clear cancels them all, so an older query's answer cannot overwrite newer state.
 */
package me.norderio.fenvinia.ui.screens.search

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import me.norderio.fenvinia.data.api.RutubeApiService

class SearchViewModel(application: Application) : AndroidViewModel(application) {
    private val apiService = RutubeApiService(application)

    private val _uiState = MutableStateFlow(SearchUiState())
    val uiState: StateFlow<SearchUiState> = _uiState.asStateFlow()

    /**
     * Holds the raw text for the suggestion pipeline, kept apart from uiState so that only settled
     * input triggers network calls.
     */
    private val queryFlow = MutableStateFlow("")

    /** Running loads; a newer query or search cancels the older ones, so no stale answer lands. */
    private var suggestionsJob: Job? = null
    private var searchJob: Job? = null
    private var pageJob: Job? = null

    init {
        // Launched once per view model. With the 300 ms debounce, typing "ca" and then "cat"
        // within that window emits only "cat". A repeat of the last emitted text is dropped, and
        // blank text never loads suggestions.
        viewModelScope.launch {
            queryFlow
                .debounce(300)
                .distinctUntilChanged()
                .filter { it.isNotBlank() }
                .collect { query ->
                    loadSuggestions(query)
                }
        }
    }

    fun onQueryChange(newQuery: String) {
        _uiState.update { it.copy(query = newQuery) }
        queryFlow.value = newQuery

        // Blank input clears everything derived from the previous query, because the pipeline
        // filters blanks out and would otherwise leave old suggestions showing.
        if (newQuery.isBlank()) {
            _uiState.update {
                it.copy(
                    suggestions = emptyList(),
                    searchResults = emptyList(),
                    isSearching = false,
                    errorMessage = null
                )
            }
        }
    }

    private fun loadSuggestions(query: String) {
        suggestionsJob?.cancel()
        suggestionsJob = viewModelScope.launch {
            _uiState.update { it.copy(isLoadingSuggestions = true, errorMessage = null) }

            // ensureActive throws if this job was cancelled while the request was running, so a
            // superseded answer never reaches the state.
            apiService.getSearchSuggestions(query)
                .also { ensureActive() }
                .onSuccess { response ->
                    _uiState.update {
                        it.copy(
                            suggestions = response.items,
                            isLoadingSuggestions = false
                        )
                    }
                }
                .onFailure { error ->
                    _uiState.update {
                        it.copy(
                            isLoadingSuggestions = false,
                            errorMessage = "Ошибка загрузки подсказок: ${error.message}"
                        )
                    }
                }
        }
    }

    fun onSearch(query: String = _uiState.value.query) {
        if (query.isBlank()) return
        // Stops pending suggestion and paging loads so they cannot overwrite, or append to, the
        // new query's results.
        listOf(suggestionsJob, searchJob, pageJob).forEach { it?.cancel() }

        searchJob = viewModelScope.launch {
            _uiState.update {
                it.copy(
                    suggestions = emptyList(),
                    isLoadingResults = true,
                    isLoadingChannels = true,
                    isSearching = true,
                    currentPage = 1,
                    errorMessage = null
                )
            }

            // Загрузка результатов
            launch {
                // Both child loads run at the same time inside searchJob, so cancelling searchJob
                // stops both. Each one clears only its own loading flag.
                apiService.searchCombined(query, 1)
                    .also { ensureActive() }
                    .onSuccess { response ->
                        _uiState.update {
                            it.copy(
                                searchResults = response.results,
                                isLoadingResults = false,
                                currentPage = 1,
                                hasNextPage = response.hasNext
                            )
                        }
                    }
                    .onFailure { error ->
                        _uiState.update {
                            it.copy(
                                isLoadingResults = false,
                                errorMessage = "Ошибка поиска: ${error.message}"
                            )
                        }
                    }
            }

            // Загрузка каналов
            launch {
                apiService.searchChannelsOnly(query)
                    .also { ensureActive() }
                    .onSuccess { response ->
                        _uiState.update {
                            it.copy(
                                channels = response.results,
                                isLoadingChannels = false
                            )
                        }
                    }
                    .onFailure {
                        // A failed channel load only clears its flag and sets no error message.
                        _uiState.update { it.copy(isLoadingChannels = false) }
                    }
            }
        }
    }

    fun loadNextPage() {
        val currentState = _uiState.value
        // Returns when no further page exists or while any result load, first page or later page,
        // is running, so only one page request runs at a time.
        if (!currentState.hasNextPage || currentState.isLoadingResults) return

        pageJob = viewModelScope.launch {
            _uiState.update { it.copy(isLoadingResults = true, errorMessage = null) }
            // Uses the snapshot taken before launch. From currentPage 2 this requests page 3 for
            // the same query, and on success page 3's items are appended to the snapshot's
            // results.
            val nextPage = currentState.currentPage + 1

            apiService.searchCombined(currentState.query, nextPage)
                .also { ensureActive() }
                .onSuccess { response ->
                    _uiState.update {
                        it.copy(
                            searchResults = currentState.searchResults + response.results,
                            currentPage = nextPage,
                            hasNextPage = response.hasNext,
                            isLoadingResults = false
                        )
                    }
                }
                .onFailure { error ->
                    _uiState.update {
                        it.copy(
                            isLoadingResults = false,
                            errorMessage = "Ошибка загрузки: ${error.message}"
                        )
                    }
                }
        }
    }

    fun clearSearch() {
        listOf(suggestionsJob, searchJob, pageJob).forEach { it?.cancel() }
        _uiState.value = SearchUiState()
        // Setting the text to empty emits nothing downstream, because the pipeline filters out
        // blank values.
        queryFlow.value = ""
    }

    override fun onCleared() {
        super.onCleared()
        // The service is created by this view model, so it is closed here when the view model is
        // cleared.
        apiService.close()
    }
}
