/*
 * Renders an icon button that flips a caller-owned Boolean state on each tap, so any composable
 * that reads the same state recomposes.
 */
package me.norderio.fenvinia.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class ProxyPasswordVisibilityToggle(
    private val showPassword: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        IconButton(onClick = { showPassword.value = !showPassword.value }) {
            // While the password is shown, the open-eye icon and "hide" label appear, and while it
            // is hidden, the crossed-out icon and "show" label appear, so the label names what a
            // tap will do.
            Icon(
                imageVector = if (showPassword.value) Icons.Outlined.Visibility 
                else Icons.Outlined.VisibilityOff,
                contentDescription = if (showPassword.value) "Скрыть пароль" 
                                   else "Показать пароль"
            )
        }
    }
}
