/*
 * Holds the settings screen's fixed header composable in an object, so the lambda is built once
 * and shared by every caller.
 */
package me.norderio.fenvinia.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Composable lambda singletons used by the settings screen.
 */
object ComposableSingletonsSettingsScreen {
    /**
     * Meant as the content of a lazy list item; the bottom padding leaves 8 dp between the title
     * and the next item.
     */
    internal val header: @Composable LazyItemScope.() -> Unit = {
        Text(
            "\u041d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438",
            modifier = Modifier.padding(bottom = 8.dp),
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.headlineLarge
        )
    }
}
