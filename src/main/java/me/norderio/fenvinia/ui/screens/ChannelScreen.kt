/*
 * Shows one channel in a Scaffold whose body comes from ChannelScreenContent, given the view
 * model, the four collected states and the selected tab. ChannelScreen starts loading on entry and
 * builds the top bar title from the channel state. ChannelHeader takes its subscribed flag from
 * the local SubscriptionsRepository and reads it again when the channel or the synced subscription
 * state changes. A tap calls the API and flips and saves the flag only on success. The three list
 * sections map their state to a list, an error text or a spinner. The about section lists the
 * description, join date, views and links that open outside the app.
 */
package me.norderio.fenvinia.ui.screens

import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.net.toUri
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import kotlinx.coroutines.launch
import me.norderio.fenvinia.data.api.RutubeApiService
import me.norderio.fenvinia.data.models.ChannelInfo
import me.norderio.fenvinia.data.repository.SubscriptionsRepository
import me.norderio.fenvinia.ui.components.VideoCard
import me.norderio.fenvinia.ui.viewmodel.ChannelViewModel
import me.norderio.fenvinia.ui.viewmodel.SubscriptionsViewModel

/** A channel as an overlay: its header and the tabs Видео, Проекты, Плейлисты and О канале. */
@Composable
fun ChannelScreen(
    channelId: Long,
    onBack: () -> Unit,
    onVideoClick: (String) -> Unit,
    onProjectClick: (Long) -> Unit,
    onPlaylistClick: (Long, String) -> Unit,
    modifier: Modifier = Modifier
) {
    // The key makes each channel id its own ViewModel in the owner's store, so returning to a
    // channel opened before reuses its state.
    val viewModel: ChannelViewModel = viewModel(key = "channel_$channelId")
    // The State objects are passed on unread, so most reads happen inside ChannelScreenContent;
    // only the title reads channelState here.
    val channelState = viewModel.channelState.collectAsState()
    val videosState = viewModel.videosState.collectAsState()
    val projectsState = viewModel.projectsState.collectAsState()
    val playlistsState = viewModel.playlistsState.collectAsState()
    // Keyed on channelId, so opening another channel resets the tab to 0, which is "Видео".
    val selectedTab = remember(channelId) { mutableIntStateOf(0) }
    // The list position is the tab index that selectedTab holds.
    val tabs = listOf("Видео", "Проекты", "Плейлисты", "О канале")

    // Runs on every entry into composition and again on a new channelId.
    LaunchedEffect(channelId) { viewModel.loadChannel(channelId) }

    // The title falls back to "Канал" whenever the state is anything but Success.
    Scaffold(
        modifier = modifier,
        topBar = {
            TopAppBar(
                title = {
                    val title = (channelState.value as? ChannelViewModel.ChannelState.Success)?.channel?.name ?: "Канал"
                    Text(title, maxLines = 1, overflow = TextOverflow.Ellipsis)
                },
                navigationIcon = { BackButton(onBack)() }
            )
        }
    ) { padding ->
        ChannelScreenContent(
            Modifier, viewModel, tabs, videosState, onVideoClick, channelId, projectsState, onProjectClick,
            playlistsState, onPlaylistClick, channelState, selectedTab
        )(padding)
    }
}

/** Cover, avatar, name, counters and the subscribe button, which the site and the app both keep. */
@Composable
fun ChannelHeader(channel: ChannelInfo, viewModel: ChannelViewModel) {
    // Used both by the repository and to open a new API service on each tap.
    val context = LocalContext.current
    // Scoped to this header's time in composition, so a request still running when the header
    // leaves is cancelled with it.
    val scope = rememberCoroutineScope()
    // Remembered without a key, so one repository serves every channel this header shows.
    val repository = remember { SubscriptionsRepository(context) }
    // The collected value is used only as a key below. A new subscriptions state from
    // SubscriptionsViewModel makes the flag re-read from the repository.
    val synced by viewModel<SubscriptionsViewModel>().subscriptionsState.collectAsState()
    // Recomputed only when channel.id or synced changes. Between those, the flag is whatever the
    // last successful toggle set.
    var subscribed by remember(channel.id, synced) { mutableStateOf(repository.isSubscribed(channel.id)) }
    // True while a request runs, which disables the button and stops a second tap from sending a
    // second request.
    var busy by remember { mutableStateOf(false) }
    Column(modifier = Modifier.fillMaxWidth()) {
        // Shown only when both appearance and coverImage are present.
        channel.appearance?.coverImage?.let {
            // The surfaceVariant background shows while the image loads or if it fails.
            AsyncImage(it, null, Modifier.fillMaxWidth().height(96.dp).background(MaterialTheme.colorScheme.surfaceVariant), contentScale = ContentScale.Crop)
        }
        Row(modifier = Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            AsyncImage(
                channel.avatarUrl, channel.name,
                Modifier.size(56.dp).clip(CircleShape).background(MaterialTheme.colorScheme.surfaceVariant),
                contentScale = ContentScale.Crop
            )
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(channel.name, style = MaterialTheme.typography.titleLarge, maxLines = 2, overflow = TextOverflow.Ellipsis)
                // Counts are printed as given, with no shortening.
                Text("${channel.subscribersCount} подписчиков · ${channel.videoCount} видео", style = MaterialTheme.typography.bodySmall)
            }
            // The trailing Unit gives the lambda type () -> Unit for onClick, since scope.launch
            // would otherwise make it return a Job.
            val toggle = {
                busy = true
                scope.launch {
                    // Each tap opens its own service and closes it once the call returns.
                    val api = RutubeApiService(context)
                    // The direction depends on the flag at tap time: unsubscribe when subscribed,
                    // subscribe otherwise.
                    val result = if (subscribed) api.unsubscribeFromChannel(channel.id) else api.subscribeToChannel(channel.id)
                    api.close()
                    // On failure the flag and the saved value stay as they were; only busy is
                    // reset.
                    result.onSuccess {
                        subscribed = !subscribed
                        // The flag is saved locally, so a later re-read by isSubscribed matches
                        // what the server accepted.
                        repository.saveSubscription(channel.id, subscribed)
                    }
                    busy = false
                }
                Unit
            }
            // Outlined when subscribed and filled when not, both running the same toggle.
            if (subscribed) {
                OutlinedButton(onClick = toggle, enabled = !busy) { Text("Вы подписаны") }
            } else {
                Button(onClick = toggle, enabled = !busy) { Text("Подписаться") }
            }
        }
    }
}

@Composable
fun ChannelVideosContent(state: ChannelViewModel.VideosState, onVideoClick: (String) -> Unit, onLoadMore: () -> Unit) {
    // Any state other than Success or Error shows the spinner.
    when (state) {
        is ChannelViewModel.VideosState.Success -> Column {
            // An empty list shows the message; the load-more button can still follow it if hasNext
            // is true.
            if (state.videos.isEmpty()) SectionMessage("На канале нет видео")
            // A plain Column composes every loaded video at once.
            state.videos.forEach { video -> VideoCard(video = video, onClick = { onVideoClick(video.id) }) }
            // Shown only while the state reports another page.
            if (state.hasNext) {
                TextButton(onClick = onLoadMore, modifier = Modifier.fillMaxWidth()) { Text("Загрузить ещё") }
            }
        }
        is ChannelViewModel.VideosState.Error -> SectionMessage(state.message)
        else -> SectionLoading()
    }
}

@Composable
fun ChannelProjectsContent(state: ChannelViewModel.ProjectsState, onProjectClick: (Long) -> Unit) {
    // Same Success, Error and loading mapping as the videos section.
    when (state) {
        is ChannelViewModel.ProjectsState.Success -> Column {
            if (state.projects.isEmpty()) SectionMessage("У канала нет проектов")
            // Each row passes only the project id to the callback.
            state.projects.forEach { project ->
                Row(
                    Modifier.fillMaxWidth().clickable { onProjectClick(project.id) }.padding(horizontal = 16.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    AsyncImage(project.image, null, Modifier.width(96.dp).height(54.dp).background(MaterialTheme.colorScheme.surfaceVariant), contentScale = ContentScale.Crop)
                    Spacer(Modifier.width(12.dp))
                    Text(project.name, style = MaterialTheme.typography.titleSmall)
                }
            }
        }
        is ChannelViewModel.ProjectsState.Error -> SectionMessage(state.message)
        else -> SectionLoading()
    }
}

/**
 * Same state mapping as the other sections, without a load-more button.
 */
@Composable
fun ChannelPlaylistsContent(state: ChannelViewModel.PlaylistsState, onPlaylistClick: (Long, String) -> Unit) {
    when (state) {
        is ChannelViewModel.PlaylistsState.Success -> Column {
            if (state.playlists.isEmpty()) SectionMessage("У канала нет плейлистов")
            // The title travels with the id, so the callback gets both.
            state.playlists.forEach { playlist ->
                Row(
                    Modifier.fillMaxWidth().clickable { onPlaylistClick(playlist.id, playlist.title) }.padding(horizontal = 16.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    AsyncImage(playlist.thumbnailUrl, null, Modifier.width(96.dp).height(54.dp).background(MaterialTheme.colorScheme.surfaceVariant), contentScale = ContentScale.Crop)
                    Spacer(Modifier.width(12.dp))
                    Column {
                        Text(playlist.title, style = MaterialTheme.typography.titleSmall)
                        Text("${playlist.videosCount} видео", style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        }
        is ChannelViewModel.PlaylistsState.Error -> SectionMessage(state.message)
        else -> SectionLoading()
    }
}

@Composable
fun ChannelAboutContent(channel: ChannelInfo) {
    val context = LocalContext.current
    Column(Modifier.fillMaxWidth().padding(16.dp)) {
        // Missing or blank descriptions are hidden, but the spacer below still shows.
        channel.description?.takeIf { it.isNotBlank() }?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
        Spacer(Modifier.height(12.dp))
        // Keeps the first ten characters of dateJoined; a shorter string shows whole.
        channel.dateJoined?.let { Text("На сайте с ${it.take(10)}", style = MaterialTheme.typography.bodySmall) }
        Text("Просмотров: ${channel.hits}", style = MaterialTheme.typography.bodySmall)
        channel.appearance?.shortUrl?.let { url ->
            Text(
                url,
                color = MaterialTheme.colorScheme.primary,
                modifier = Modifier.padding(top = 8.dp).clickable {
                    // FLAG_ACTIVITY_NEW_TASK lets startActivity work even when the context is not
                    // an Activity.
                    context.startActivity(Intent(Intent.ACTION_VIEW, url.toUri()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }
            )
        }
        // Donations without a url are skipped, and a missing name falls back to showing the url.
        channel.appearance?.donations?.forEach { donation ->
            donation.url?.let { url ->
                Text(
                    donation.name ?: url,
                    color = MaterialTheme.colorScheme.primary,
                    modifier = Modifier.padding(top = 4.dp).clickable {
                        context.startActivity(Intent(Intent.ACTION_VIEW, url.toUri()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    }
                )
            }
        }
    }
}

@Composable
private fun SectionLoading() {
    // Shared spinner for every section that has not loaded yet.
    Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
}

@Composable
private fun SectionMessage(text: String) {
    // Shared text for empty lists and error messages.
    Text(text, modifier = Modifier.padding(16.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
}
