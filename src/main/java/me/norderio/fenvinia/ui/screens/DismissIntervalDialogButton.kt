/*
 * Renders a text button labelled "Cancel" in Russian that closes the interval dialog by setting
 * the shared flag to false.
 */
package me.norderio.fenvinia.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
private fun DismissIntervalDialogButton(
    showIntervalDialog: MutableState<Boolean>,
) {
    TextButton(onClick = { showIntervalDialog.value = false }) { Text("Отмена") }
}
