/*
 * Shows the manual-authorization button's text, switching to a processing label while the check is
 * running.
 */
package me.norderio.fenvinia.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.LoginButtonLabel(isCheckingLogin: MutableState<Boolean>) {
    // Reading the state's value here makes the label recompose whenever the flag changes.
    Text(
        text = if (isCheckingLogin.value) {
            "Обработка..."
        } else {
            "Завершить авторизацию вручную"
        }
    )
}
