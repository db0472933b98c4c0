/*
 * Holds two shared Compose button-label lambdas, each drawing one fixed Russian text inside a
 * button row.
 */
package com.fenvinia.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val toStartButtonLabel: @Composable RowScope.() -> Unit = { Text(text = "В начало") }

internal val backButtonLabel: @Composable RowScope.() -> Unit = { Text(text = "Назад") }
