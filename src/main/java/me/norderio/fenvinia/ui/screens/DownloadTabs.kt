/*
 * Draws one Material3 tab per title, highlighting the tab whose index equals selectedTab and
 * writing that index on click. Each label adds a count read from one of three observed lists, so
 * the labels follow those lists as they change.
 */
package me.norderio.fenvinia.ui.screens

import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import me.norderio.fenvinia.data.download.DownloadEntity

internal class DownloadTabs(
    private val tabs: List<String>,
    private val selectedTab: MutableState<Int>,
    private val allDownloads: State<List<DownloadEntity>>,
    private val activeDownloads: State<List<DownloadEntity>>,
    private val completedDownloads: State<List<DownloadEntity>>
) {
    @Composable
    operator fun invoke() {
        // The index is the tab's identity: it is compared with selectedTab, stored there on click,
        // and picks which list gets counted.
        tabs.forEachIndexed { index, title ->
            Tab(
                selected = selectedTab.value == index,
                onClick = { selectedTab.value = index },
                text = {
                    // Each tab shows its title together with the size of the matching list
                    val itemCount = when (index) {
                        // Only indices 0 and 1 are mapped explicitly; index 2 or any higher one
                        // counts completedDownloads, so a fourth title would show the same count
                        // as the third.
                        0 -> allDownloads.value.size
                        1 -> activeDownloads.value.size
                        else -> completedDownloads.value.size
                    }
                    Text(text = "$title ($itemCount)")
                }
            )
        }
    }
}
