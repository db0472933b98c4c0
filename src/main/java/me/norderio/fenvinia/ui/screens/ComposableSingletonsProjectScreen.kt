/*
 * Holds fixed composable lambdas for the project screen as vals of one object, so each lambda is
 * built once when the object initializes and every caller gets the same instance. The receiver
 * type of each val decides which slot it fits: RowScope ones go into row content such as button
 * labels or top-bar actions, the LazyItemScope one into a lazy list item, and the plain ones into
 * no-receiver slots. shareAction reuses shareIcon as its IconButton content.
 */
package me.norderio.fenvinia.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Composable lambda singletons used by the project screen.
 */
object ComposableSingletonsProjectScreen {
    /**
     * Has no receiver, so it fits slots typed as a plain composable; the content description
     * labels the icon for accessibility since it shows no text.
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(Icons.Default.ArrowBack, contentDescription = "\u041d\u0430\u0437\u0430\u0434")
    }

    /**
     * shareAction passes this to IconButton as its content, so it must stay a no-argument
     * composable.
     */
    internal val shareIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Share,
            contentDescription = "\u041f\u043e\u0434\u0435\u043b\u0438\u0442\u044c\u0441\u044f"
        )
    }

    // Top bar action: share button with a no-op click handler.
    internal val shareAction: @Composable RowScope.() -> Unit = {
        IconButton(onClick = {}, content = shareIcon)
    }

    /**
     * Only the label text; the click handling belongs to whatever button uses this as its content.
     */
    internal val retryButtonLabel: @Composable RowScope.() -> Unit = {
        Text("\u041f\u043e\u0432\u0442\u043e\u0440\u0438\u0442\u044c")
    }

    /**
     * The size modifier fixes the icon at 20 dp instead of leaving the size to the icon's default.
     */
    internal val notificationsIcon: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Default.Notifications,
            contentDescription = "\u0423\u0432\u0435\u0434\u043e\u043c\u043b\u0435\u043d\u0438\u044f",
            modifier = Modifier.size(20.dp)
        )
    }

    /**
     * The divider is emitted before the title, so the title sits below a line.
     */
    internal val videosHeader: @Composable LazyItemScope.() -> Unit = {
        HorizontalDivider()
        Text(
            "\u0412\u0438\u0434\u0435\u043e",
            modifier = Modifier.padding(16.dp),
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium
        )
    }

    /**
     * Like retryButtonLabel, this supplies only the button text, not the click action.
     */
    internal val loadMoreButtonLabel: @Composable RowScope.() -> Unit = {
        Text("\u0417\u0430\u0433\u0440\u0443\u0437\u0438\u0442\u044c \u0435\u0449\u0451")
    }
}
