/*
 * Renders four profile tabs (subscriptions, liked videos, history, notifications) that share one
 * shape. Each collects one state flow of ProfileViewModel, starts that flow's load once
 * isAuthenticated is true, and renders Success through TabList, Error through TabError with a
 * retry that repeats the same load, and any other state as a spinner. TabList shows either the
 * supplied list or an empty message with a refresh button that calls the load again. Three card
 * composables draw the subscription, history and notification rows. The small objects at the top
 * keep fixed button labels and image placeholders as single lambda instances.
 */
package me.norderio.fenvinia.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImagePainter
import coil.compose.SubcomposeAsyncImage
import coil.compose.SubcomposeAsyncImageScope
import kotlinx.coroutines.launch
import me.norderio.fenvinia.data.api.RutubeApiService
import me.norderio.fenvinia.data.models.Notification
import me.norderio.fenvinia.data.models.Subscription
import me.norderio.fenvinia.data.models.WatchHistoryItem
import me.norderio.fenvinia.ui.utils.isLandscape
import me.norderio.fenvinia.ui.viewmodel.ProfileViewModel

// The bodies of ComposableSingletonsProfileTabs: the tabs' button labels and picture
// placeholders.
object RetryButtonLabel {
    /**
     * The RowScope receiver matches the content slot of Button and TextButton.
     */
    val INSTANCE: @Composable RowScope.() -> Unit = { Text("Повторить") }
}

object MarkAllReadButtonLabel {
    val INSTANCE: @Composable RowScope.() -> Unit = { Text("Прочитать все") }
}

object RefreshButtonLabel {
    val INSTANCE: @Composable RowScope.() -> Unit = { Text("Обновить") }
}

/**
 * The placeholder fills the image bounds, so the avatar keeps its circular 48 dp shape while
 * loading.
 */
object SubscriptionAvatarLoading {
    val INSTANCE: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Loading) -> Unit =
        { Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.surfaceVariant)) }
}

/**
 * errorContainer sets a failed avatar apart from one that is still loading.
 */
object SubscriptionAvatarError {
    val INSTANCE: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Error) -> Unit =
        { Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.errorContainer)) }
}

object HistoryThumbnailLoading {
    val INSTANCE: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Loading) -> Unit =
        { Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.surfaceVariant)) }
}

object NotificationThumbnailLoading {
    /**
     * Uses secondaryContainer, the same colour as the background of unread notification rows.
     */
    val INSTANCE: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Loading) -> Unit =
        { Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.secondaryContainer)) }
}

@Composable
fun SubscriptionsTab(viewModel: ProfileViewModel, onChannelClick: (Long) -> Unit, isAuthenticated: Boolean) {
    val state by viewModel.subscriptionsState.collectAsState()
    // Keyed on isAuthenticated, so this runs on entry and on every change of that flag. While the
    // flag is false nothing is requested, and the tab shows whatever state the view model already
    // holds.
    LaunchedEffect(isAuthenticated) { if (isAuthenticated) viewModel.loadSubscriptions() }
    when (val s = state) {
        is ProfileViewModel.SubscriptionsState.Success -> TabList(s.subscriptions.isEmpty(), "Подписок пока нет", { viewModel.loadSubscriptions() }) {
            val content = SubscriptionItemContent(s.subscriptions, onChannelClick)
            // Items have no keys, so rows are identified by position.
            LazyColumn(Modifier.fillMaxSize()) { items(s.subscriptions.size) { with(content) { invoke(it) } } }
        }
        is ProfileViewModel.SubscriptionsState.Error -> TabError(s.message) { viewModel.loadSubscriptions() }
        else -> TabLoading()
    }
}

@Composable
fun LikedVideosTab(viewModel: ProfileViewModel, onVideoSelected: (String) -> Unit, isAuthenticated: Boolean) {
    val state by viewModel.likedVideosState.collectAsState()
    LaunchedEffect(isAuthenticated) { if (isAuthenticated) viewModel.loadLikedVideos() }
    // Read before the when so that a rotation recomposes into the grid or the column layout.
    val landscape = isLandscape()
    when (val s = state) {
        is ProfileViewModel.LikedVideosState.Success -> TabList(s.videos.isEmpty(), "Понравившихся видео нет", { viewModel.loadLikedVideos() }) {
            if (landscape) {
                val content = LikedGridItemContent(s.videos, onVideoSelected)
                // Landscape uses a fixed two-column grid; portrait uses a single column.
                LazyVerticalGrid(GridCells.Fixed(2), Modifier.fillMaxSize()) { items(s.videos.size) { content.invoke(this, it) } }
            } else {
                val content = LikedItemContent(s.videos, onVideoSelected)
                LazyColumn(Modifier.fillMaxSize()) { items(s.videos.size) { content.invoke(this, it) } }
            }
        }
        is ProfileViewModel.LikedVideosState.Error -> TabError(s.message) { viewModel.loadLikedVideos() }
        else -> TabLoading()
    }
}

@Composable
fun HistoryTab(viewModel: ProfileViewModel, onVideoClick: (String, Int) -> Unit, isAuthenticated: Boolean) {
    val state by viewModel.historyState.collectAsState()
    // Follows the same load-on-authentication rule as the other tabs.
    LaunchedEffect(isAuthenticated) { if (isAuthenticated) viewModel.loadHistory() }
    when (val s = state) {
        is ProfileViewModel.HistoryState.Success -> TabList(s.history.isEmpty(), "История просмотров пуста", { viewModel.loadHistory() }) {
            val content = HistoryItemContent(s.history, onVideoClick)
            LazyColumn(Modifier.fillMaxSize()) { items(s.history.size) { content.invoke(this, it) } }
        }
        is ProfileViewModel.HistoryState.Error -> TabError(s.message) { viewModel.loadHistory() }
        else -> TabLoading()
    }
}

/** Opening the tab loads the notifications; «Прочитать все» marks them read on the site. */
@Composable
fun NotificationsTab(viewModel: ProfileViewModel, onVideoSelected: (String) -> Unit, isAuthenticated: Boolean) {
    val context = LocalContext.current
    // The coroutine scope is tied to this composition, so a mark-read call still running is
    // cancelled when the tab leaves the screen.
    val scope = rememberCoroutineScope()
    // This API service is separate from the view model's; remember builds it once per composition
    // of the tab.
    val apiService = remember { RutubeApiService(context) }
    val state by viewModel.notificationsState.collectAsState()
    LaunchedEffect(isAuthenticated) { if (isAuthenticated) viewModel.loadNotifications() }
    when (val s = state) {
        is ProfileViewModel.NotificationsState.Success -> Column(Modifier.fillMaxSize()) {
            // The button is shown only while at least one notification is unread.
            if (s.notifications.any { !it.wasRead }) {
                TextButton(
                    onClick = { scope.launch { apiService.markAllNotificationsAsRead().onSuccess { viewModel.loadNotifications() } } },
                    modifier = Modifier.align(Alignment.End),
                    content = ComposableSingletonsProfileTabs.markAllReadButtonLabel
                )
            }
            // Placed under the button inside the same Column, so the empty message or list fills
            // the space that is left.
            TabList(s.notifications.isEmpty(), "Уведомлений нет", { viewModel.loadNotifications() }) {
                val content = NotificationItemContent(s.notifications, onVideoSelected)
                LazyColumn(Modifier.fillMaxSize()) { items(s.notifications.size) { with(content) { invoke(it) } } }
            }
        }
        is ProfileViewModel.NotificationsState.Error -> TabError(s.message) { viewModel.loadNotifications() }
        else -> TabLoading()
    }
}

@Composable
private fun TabLoading() {
    // Used for every state that is neither Success nor Error.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
}

@Composable
private fun TabError(message: String, onRetry: () -> Unit) {
    // The message and the retry button are centred; the retry calls the same load that failed.
    Column(Modifier.fillMaxSize().padding(24.dp), Arrangement.Center, Alignment.CenterHorizontally) {
        Text(message, color = MaterialTheme.colorScheme.error)
        Spacer(Modifier.height(12.dp))
        Button(onClick = onRetry, content = ComposableSingletonsProfileTabs.retryButtonLabel)
    }
}

@Composable
private fun TabList(empty: Boolean, emptyText: String, onRefresh: () -> Unit, list: @Composable () -> Unit) {
    // A non-empty list is drawn as-is and the function returns early; only an empty list gets the
    // message and the refresh button.
    if (!empty) {
        list()
        return
    }
    Column(Modifier.fillMaxSize().padding(24.dp), Arrangement.Center, Alignment.CenterHorizontally) {
        Text(emptyText, color = MaterialTheme.colorScheme.onSurfaceVariant)
        TextButton(onClick = onRefresh, content = ComposableSingletonsProfileTabs.refreshButtonLabel)
    }
}

@Composable
fun SubscriptionCard(subscription: Subscription, onClick: () -> Unit) {
    // subscription.channel is read without a null check, so every subscription is expected to
    // carry its channel.
    val channel = subscription.channel
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        SubcomposeAsyncImage(
            model = channel.picture,
            contentDescription = channel.name,
            modifier = Modifier.size(48.dp).clip(CircleShape),
            contentScale = ContentScale.Crop,
            loading = ComposableSingletonsProfileTabs.subscriptionAvatarLoading,
            error = ComposableSingletonsProfileTabs.subscriptionAvatarError
        )
        Spacer(Modifier.width(12.dp))
        Column {
            Text(channel.name, style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Both counts are printed as raw numbers with one fixed word form, whatever the
            // number.
            Text("${channel.subscribersCount} подписчиков · ${channel.videoCount} видео", style = MaterialTheme.typography.bodySmall)
        }
    }
}

@Composable
fun HistoryVideoCard(item: WatchHistoryItem, onClick: () -> Unit) {
    val video = item.video
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(Modifier.width(128.dp)) {
            SubcomposeAsyncImage(
                model = video.thumbnail_url,
                contentDescription = video.title,
                modifier = Modifier.fillMaxWidth().height(72.dp),
                contentScale = ContentScale.Crop,
                loading = ComposableSingletonsProfileTabs.historyThumbnailLoading
            )
            // The bar is shown only for positive durations, which avoids dividing by zero. The
            // fraction is clamped to 0 to 1, so position 300 with duration 200 gives 1.5, drawn as
            // 1.
            if (video.duration > 0) {
                LinearProgressIndicator(progress = { (item.position.toFloat() / video.duration).coerceIn(0f, 1f) }, modifier = Modifier.fillMaxWidth())
            }
        }
        Spacer(Modifier.width(12.dp))
        Column {
            Text(video.title, style = MaterialTheme.typography.titleSmall, maxLines = 2, overflow = TextOverflow.Ellipsis)
            video.author?.let { Text(it.name, style = MaterialTheme.typography.bodySmall) }
            // The position is shown as minutes and zero-padded seconds: 125 reads 2:05. Minutes
            // are not wrapped into hours, so 3725 reads 62:05.
            if (item.position > 0) {
                Text("Продолжить с ${item.position / 60}:${"%02d".format(item.position % 60)}", style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

@Composable
fun NotificationCard(item: Notification, onClick: () -> Unit) {
    val data = item.targetData
    // Unread rows get a secondaryContainer background and a bold name, which NotificationCard and
    // the mark-read button both key off through wasRead.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .background(if (item.wasRead) MaterialTheme.colorScheme.surface else MaterialTheme.colorScheme.secondaryContainer)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        SubcomposeAsyncImage(
            model = data.videoThumbnail ?: data.picture,
            contentDescription = null,
            modifier = Modifier.width(112.dp).height(63.dp),
            contentScale = ContentScale.Crop,
            loading = ComposableSingletonsProfileTabs.notificationThumbnailLoading
        )
        Spacer(Modifier.width(12.dp))
        Column {
            Text(data.name ?: "", style = MaterialTheme.typography.labelMedium, fontWeight = if (item.wasRead) FontWeight.Normal else FontWeight.Bold)
            // Shows the first non-null of videoName, title and text, or an empty line when all
            // three are null.
            Text(data.videoName ?: data.title ?: data.text ?: "", style = MaterialTheme.typography.bodyMedium, maxLines = 2, overflow = TextOverflow.Ellipsis)
            // take(10) keeps the first ten characters of createdTs, or the whole string if it is
            // shorter.
            Text(if (item.wasRead) item.createdTs.take(10) else "Новое · ${item.createdTs.take(10)}", style = MaterialTheme.typography.bodySmall)
        }
    }
}
