/*
 * Chooses a button label: sharing once an exported archive Uri is stored, cancelling otherwise.
 */
package me.norderio.fenvinia.ui.screens

import android.net.Uri

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.ExportLogsButtonLabel(lastExportedLogsUri: MutableState<Uri?>) {
    // Reading the state here recomposes the label when the Uri changes.
    Text(
        text = if (lastExportedLogsUri.value != null) {
            "Поделиться"
        } else {
            "Отмена"
        }
    )
}
