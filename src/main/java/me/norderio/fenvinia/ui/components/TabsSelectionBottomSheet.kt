/*
 * Draws a modal sheet with one checkbox row per feed resource and a Done button. The sheet holds
 * no state of its own. A row is checked only when its url is in the caller's visibleSet, and each
 * tap reports the url and its wanted new value through onToggle. Nothing changes on screen until
 * the caller passes an updated set. Dismissing by swipe or outside tap calls onHide, while the
 * button calls onDone, so the caller decides whether either one applies or hides anything.
 */
package me.norderio.fenvinia.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import me.norderio.fenvinia.data.models.FeedResource

/**
 * The sheet that chooses which feed resources show as chips: one checkbox a resource.
 */
@Composable
fun TabsSelectionBottomSheet(
    sheetState: SheetState,
    resources: List<FeedResource>,
    visibleSet: Set<String>,
    onToggle: (String, Boolean) -> Unit,
    onHide: () -> Unit,
    onDone: () -> Unit
) {
    // Swiping down or tapping outside calls onHide, never onDone.
    ModalBottomSheet(onDismissRequest = onHide, sheetState = sheetState) {
        Text(
            text = "Разделы на главной",
            style = MaterialTheme.typography.titleMedium,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)
        )
        // weight with fill = false lets a short list take only its own height. A long list takes
        // just the space left, so the Done button stays visible below it.
        LazyColumn(modifier = Modifier.weight(1f, fill = false)) {
            // The url is the identity for both the list key and the checked test. Urls must be
            // unique here, since LazyColumn rejects duplicate keys.
            items(resources, key = { it.url }) { resource ->
                val checked = resource.url in visibleSet
                // The whole row is a tap target and sends the inverse of what is shown now.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { onToggle(resource.url, !checked) }
                        .padding(horizontal = 8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The checkbox sends its new value straight through, the same toggle as
                    // tapping the row.
                    Checkbox(checked = checked, onCheckedChange = { onToggle(resource.url, it) })
                    Text(resource.name, style = MaterialTheme.typography.bodyLarge)
                }
            }
        }
        // onDone is all that runs; the sheet does not hide itself.
        Button(onClick = onDone, modifier = Modifier.fillMaxWidth().padding(16.dp)) {
            Text("Готово")
        }
    }
}
