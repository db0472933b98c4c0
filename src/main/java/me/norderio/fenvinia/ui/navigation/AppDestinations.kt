/*
 * Defines the app's navigation destinations, each pairing a Russian user-facing label with a
 * Material default icon.
 */
package me.norderio.fenvinia.ui.navigation

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.ui.graphics.vector.ImageVector

enum class AppDestinations(
    val label: String,
    val icon: ImageVector,
) {
    /**
     * Constants keep their declared order in entries and ordinal, so reordering them reorders
     * anything built by iterating the enum.
     */
    HOME("Главная", Icons.Default.Home),
    SUBSCRIPTIONS("Профиль", Icons.Default.Person),
    SEARCH("Поиск", Icons.Default.Search),
    DOWNLOADS("Загрузки", Icons.Default.Download),
    SETTINGS("Настройки", Icons.Default.Settings),
}
