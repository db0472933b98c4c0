package me.norderio.fenvinia.ui.screens.search

import androidx.compose.runtime.State
import kotlinx.coroutines.flow.FlowCollector

internal class SearchPageCollector(
    private val viewModel: SearchViewModel,
    private val uiState: State<SearchUiState>,
) : FlowCollector<Int?> {
    // Requests the next page once the last visible index is within three items of the end.
    override suspend fun emit(value: Int?) {
        // Example: with 20 results, index 17 or later triggers a load. No request is made while
        // results are loading.
        if (
            value != null &&
            value >= uiState.value.searchResults.size - 3 &&
            uiState.value.hasNextPage &&
            !uiState.value.isLoadingResults
        ) {
            viewModel.loadNextPage()
        }
    }
}
