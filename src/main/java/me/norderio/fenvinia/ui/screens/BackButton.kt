/*
 * Wraps a back-arrow icon button in a callable object, so composing it draws the button and each
 * tap runs onBack.
 */
package me.norderio.fenvinia.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

class BackButton(
    private val onBack: () -> Unit
) {
    @Composable
    operator fun invoke() {
        IconButton(
            onClick = onBack,
            content = { Icon(Icons.Filled.ArrowBack, "Назад") }
        )
    }
}
