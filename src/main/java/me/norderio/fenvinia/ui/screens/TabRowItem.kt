/*
 * Draws a Material tab row with one tab per title, keeping the selection in a MutableState shared
 * with the caller. Tapping a tab writes its index into that state, which recomposes this row and
 * anything else reading it.
 */
package me.norderio.fenvinia.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.text.font.FontWeight

class TabRowItem(
    private val selectedTab: MutableState<Int>,
    private val tabs: List<String>
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        TabRow(
            selectedTabIndex = selectedTab.value,
            containerColor = MaterialTheme.colorScheme.surface,
            tabs = {
                tabs.forEachIndexed { index, title ->
                    Tab(
                        selected = selectedTab.value == index,
                        onClick = remember(index) { { selectedTab.value = index } },
                        text = {
                            Text(
                                text = title,
                                fontWeight = if (selectedTab.value == index) FontWeight.Bold else FontWeight.Normal
                            )
                        }
                    )
                }
            }
        )
    }
}
