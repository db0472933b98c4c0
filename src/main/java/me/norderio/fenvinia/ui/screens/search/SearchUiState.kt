package me.norderio.fenvinia.ui.screens.search

import me.norderio.fenvinia.data.model.CombinedSearchItem
import me.norderio.fenvinia.data.model.SearchSuggestion

/**
 * Defaults describe the screen before any search: pages count from 1, and suggestions, results and
 * channels each have their own loading flag.
 */
data class SearchUiState(
    val query: String = "",
    // Список подсказок для выпадающего списка
    val suggestions: List<SearchSuggestion> = emptyList(),
    // Список полных результатов поиска при нажатии "Найти"
    val searchResults: List<CombinedSearchItem> = emptyList(),
    // Список каналов отдельно
    val channels: List<CombinedSearchItem> = emptyList(),
    val isLoadingSuggestions: Boolean = false,
    val isLoadingResults: Boolean = false,
    val isLoadingChannels: Boolean = false,
    val isSearching: Boolean = false,
    val currentPage: Int = 1,
    val hasNextPage: Boolean = false,
    val errorMessage: String? = null
)
