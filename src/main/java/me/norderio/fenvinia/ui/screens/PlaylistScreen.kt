/*
 * Loads one playlist through a PlaylistViewModel kept per playlist id and shows a spinner, an
 * error with retry, or the videos with a load-more row while the state's hasNext is true. Loading
 * starts when the screen enters composition and again whenever the id changes; retry repeats the
 * same call. Tapping a video passes its id to onVideoClick.
 */
package me.norderio.fenvinia.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import me.norderio.fenvinia.data.api.RutubeApiService
import me.norderio.fenvinia.ui.components.VideoCard
import me.norderio.fenvinia.ui.viewmodel.PlaylistViewModel

/** A playlist's videos, with load more while the site has more. */
@Composable
fun PlaylistScreen(
    playlistId: Long,
    playlistTitle: String,
    onBack: () -> Unit,
    onVideoClick: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // The key gives each playlist id its own model in the store. The factory lambda runs only when
    // no model exists yet for that key.
    val viewModel: PlaylistViewModel = viewModel(key = "playlist_$playlistId") { PlaylistViewModel(RutubeApiService(context)) }
    val videosState by viewModel.videosState.collectAsState()
    // Runs on entering composition and whenever playlistId changes, not on every recomposition.
    LaunchedEffect(playlistId) { viewModel.loadPlaylist(playlistId) }

    Scaffold(
        modifier = modifier,
        topBar = {
            TopAppBar(
                title = { Text(playlistTitle, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                navigationIcon = { BackButton(onBack)() }
            )
        }
    ) { padding ->
        when (val state = videosState) {
            is PlaylistViewModel.VideosState.Success -> LazyColumn(Modifier.fillMaxSize().padding(padding)) {
                // The empty message is a list item, so the load-more row can still follow it when
                // hasNext is true.
                if (state.videos.isEmpty()) item { Text("В плейлисте нет видео", modifier = Modifier.padding(16.dp)) }
                // Keys are video ids, which must be unique across all loaded pages, because
                // LazyColumn rejects duplicate keys.
                items(state.videos, key = { it.id }) { video -> VideoCard(video = video, onClick = { onVideoClick(video.id) }) }
                if (state.hasNext) {
                    item {
                        // Passes the same id; how the next page is fetched and merged is up to the
                        // view model.
                        TextButton(onClick = { viewModel.loadMoreVideos(playlistId) }, modifier = Modifier.fillMaxWidth()) { Text("Загрузить ещё") }
                    }
                }
            }
            is PlaylistViewModel.VideosState.Error -> Column(
                Modifier.fillMaxSize().padding(padding), Arrangement.Center, Alignment.CenterHorizontally
            ) {
                Text(state.message, color = MaterialTheme.colorScheme.error)
                // Retry runs the full first-page load again, not a load-more.
                Button(onClick = { viewModel.loadPlaylist(playlistId) }) { Text("Повторить") }
            }
            else -> Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
        }
    }
}
