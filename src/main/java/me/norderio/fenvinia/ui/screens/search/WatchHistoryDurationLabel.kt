/*
 * Shows a watch-history entry's video duration as a small semibold label, with the text produced
 * by formatDuration and padded 4 dp horizontally and 2 dp vertically.
 */
package me.norderio.fenvinia.ui.screens.search

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import me.norderio.fenvinia.data.models.WatchHistoryItem
import me.norderio.fenvinia.ui.components.formatDuration

/**
 * Wraps a single history item, and Label reads its video duration each time it is composed.
 */
private class WatchHistoryDurationLabel(
    private val historyItem: WatchHistoryItem,
) {
    @Composable
    fun Label() {
        Text(
            text = formatDuration(historyItem.video.duration),
            style = MaterialTheme.typography.labelSmall,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(horizontal = 4.dp, vertical = 2.dp)
        )
    }
}
