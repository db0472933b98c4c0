/*
 * Shows a full-screen page with a top bar and one line of text about supporting the app. The
 * system back gesture and the bar's back button both call onBack, so the caller decides how the
 * page closes.
 */
package me.norderio.fenvinia.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** The «Помочь приложению» page, shown over the app until closed. */
@Composable
fun DonateScreen(onBack: () -> Unit) {
    // Registered while the page is composed, so a system back press goes to onBack instead of to
    // any outer back handling.
    BackHandler(onBack = onBack)
    Scaffold(
        modifier = Modifier.fillMaxSize(),
        topBar = {
            TopAppBar(title = { Text("Помочь приложению") }, navigationIcon = { BackButton(onBack)() })
        }
    ) { padding ->
        Text(
            "Здесь вы можете поддержать развитие Fenvinia и увидеть список всех, кто уже помог!",
            style = MaterialTheme.typography.bodyLarge,
            modifier = Modifier.padding(padding).padding(16.dp)
        )
    }
}
