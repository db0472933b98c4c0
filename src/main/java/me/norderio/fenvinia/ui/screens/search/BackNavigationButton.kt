/*
 * Wraps a back-arrow icon button in a composable function object, so it can be passed wherever a
 * `@Composable () -> Unit` slot is expected.
 */
package me.norderio.fenvinia.ui.screens.search

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

internal class BackNavigationButton(
    private val onNavigateBack: () -> Unit,
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        // Each click calls the constructor's onNavigateBack callback directly, with no extra
        // handling.
        IconButton(
            onClick = onNavigateBack,
            content = {
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = null,
                )
            },
        )
    }
}
