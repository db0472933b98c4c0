/*
 * Shows a clear-icon button only while the observed search query is non-empty, and a click calls
 * clearSearch on the view model.
 */
package me.norderio.fenvinia.ui.screens.search

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

internal class ClearSearchButton(
    private val viewModel: SearchViewModel,
    private val uiState: State<SearchUiState>,
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        // Reading uiState.value during composition subscribes to the state, so the button appears
        // or disappears as the query changes.
        if (uiState.value.query.isNotEmpty()) {
            // The click lambda is remembered per viewModel, so recompositions reuse one instance.
            IconButton(
                onClick = remember(viewModel) { { viewModel.clearSearch() } },
                content = {
                    Icon(
                        imageVector = Icons.Default.Clear,
                        contentDescription = null,
                    )
                },
            )
        }
    }
}
