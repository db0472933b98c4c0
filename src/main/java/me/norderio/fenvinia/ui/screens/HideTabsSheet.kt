/*
 * Suspends until the sheet's hide animation finishes, and only then sets the show flag to false.
 */
package me.norderio.fenvinia.ui.screens

import androidx.compose.material3.SheetState
import androidx.compose.runtime.MutableState

private suspend fun hideTabsSheet(sheetState: SheetState, showTabsSheet: MutableState<Boolean>) {
    sheetState.hide()
    showTabsSheet.value = false
}
