/*
 * Matches the selected tab's title against four fixed names. Indexing tabs throws if the stored
 * index falls outside the list.
 */
package me.norderio.fenvinia.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class TabTitle(
    private val tabs: List<String>,
    private val selectedTab: MutableState<Int>
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // Branches emit nothing; only the selected tab is looked up
        when (tabs[selectedTab.value]) {
            "Видео" -> {}
            "Плейлисты" -> {}
            "Проекты" -> {}
            "О канале" -> {}
        }
    }
}
