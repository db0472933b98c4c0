package me.norderio.fenvinia.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Collects the proxy fields and passes them to onSettingsSaved in the order type, host, port,
 * username, password.
 */
internal class ProxySettingsConfirmButton(
    private val onSettingsSaved: (String, String, Int, String, String) -> Unit,
    private val selectedType: MutableState<String>,
    private val customHost: MutableState<String>,
    private val customPort: MutableState<String>,
    private val customUsername: MutableState<String>,
    private val customPassword: MutableState<String>
) {
    @Composable
    operator fun invoke() {
        // && binds tighter than ||, so "none" and "zaborona" are always enabled and only "custom"
        // needs a non-blank host and a port from 1 to 65535. A port text that is not an Int, such as
        // "80a", is sent as 0.
        TextButton(
            onClick = {
                onSettingsSaved(
                    selectedType.value,
                    customHost.value,
                    customPort.value.toIntOrNull() ?: 0,
                    customUsername.value,
                    customPassword.value
                )
            },
        
        enabled = selectedType.value == "none" || 
                             selectedType.value == "zaborona" ||
                             selectedType.value == "custom" && 
                             customHost.value.isNotBlank() && 
                             (customPort.value.toIntOrNull() ?: 0) in 1..65535
        ) {
            Text("Сохранить")
        }
    }
}
