/*
 * Shows one project from ProjectViewModel using two flows. The project state decides the whole
 * page (spinner, error with retry, or content). The videos state fills the video section inside
 * the same LazyColumn. The project loads on entry and whenever projectId changes. Season chips
 * appear only for projects with more than one season and call changeSeason. A load-more row calls
 * loadMoreVideos while hasMore is true. The top-bar title stays at a fixed fallback until the
 * project loads, and the channel row passes the channel id to onChannelClick.
 */
package me.norderio.fenvinia.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import me.norderio.fenvinia.ui.components.VideoCard
import me.norderio.fenvinia.viewmodels.ProjectViewModel

/** A project (series): details, season choice, its videos with load more, and its channel. */
@Composable
fun ProjectScreen(
    projectId: Long,
    projectViewModel: ProjectViewModel,
    onBack: () -> Unit,
    onVideoClick: (String) -> Unit,
    onChannelClick: (Long) -> Unit
) {
    val projectState by projectViewModel.projectState.collectAsState()
    val videosState by projectViewModel.videosState.collectAsState()
    // Remembered per projectId, so opening another project clears the selection. Null means no
    // chip is highlighted, even though videos are already listed.
    var selectedSeason by remember(projectId) { mutableStateOf<Int?>(null) }
    // Runs on entering composition and whenever projectId changes; the retry button repeats the
    // same call.
    LaunchedEffect(projectId) { projectViewModel.loadProject(projectId) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    val name = (projectState as? ProjectViewModel.ProjectState.Success)?.project?.name ?: "Проект"
                    Text(name, maxLines = 1, overflow = TextOverflow.Ellipsis)
                },
                navigationIcon = { IconButton(onClick = onBack, content = ComposableSingletonsProjectScreen.backIcon) },
                actions = ComposableSingletonsProjectScreen.shareAction
            )
        }
    ) { padding ->
        when (val state = projectState) {
            is ProjectViewModel.ProjectState.Error -> Column(
                Modifier.fillMaxSize().padding(padding), Arrangement.Center, Alignment.CenterHorizontally
            ) {
                Text(state.message, color = MaterialTheme.colorScheme.error)
                // Retry reloads the whole project, not just its videos.
                Button(onClick = { projectViewModel.loadProject(projectId) }, content = ComposableSingletonsProjectScreen.retryButtonLabel)
            }
            is ProjectViewModel.ProjectState.Success -> LazyColumn(Modifier.fillMaxSize().padding(padding)) {
                val project = state.project
                item {
                    Column(Modifier.padding(16.dp)) {
                        AsyncImage(
                            project.posterUrl, project.name,
                            Modifier.fillMaxWidth().height(180.dp).background(MaterialTheme.colorScheme.surfaceVariant),
                            contentScale = ContentScale.Crop
                        )
                        Spacer(Modifier.height(8.dp))
                        Text(project.name, style = MaterialTheme.typography.headlineSmall)
                        // listOfNotNull drops a null year, and the ifEmpty calls turn empty genre
                        // or country lists into null so they are dropped too. For example, year
                        // 2020, genres [Drama, Comedy] and no countries give "2020 · Drama,
                        // Comedy".
                        val facts = listOfNotNull(
                            project.year,
                            project.genres.joinToString { it.name }.ifEmpty { null },
                            project.countries.joinToString { it.name }.ifEmpty { null }
                        )
                        Text(facts.joinToString(" · "), style = MaterialTheme.typography.bodySmall)
                        project.description?.let { Text(it, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.padding(top = 8.dp)) }
                        // The channel row appears only when the project has a channel, and the
                        // whole row is the tap target.
                        project.channel?.let { channel ->
                            Row(
                                Modifier.fillMaxWidth().clickable { onChannelClick(channel.channelId) }.padding(vertical = 8.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                AsyncImage(channel.avatarImage, null, Modifier.size(32.dp).clip(CircleShape).background(MaterialTheme.colorScheme.surfaceVariant))
                                Spacer(Modifier.width(8.dp))
                                Text(channel.name, color = MaterialTheme.colorScheme.primary)
                            }
                        }
                    }
                }
                // Projects with a single season get no season chips.
                if (project.seasonsCount > 1) {
                    item {
                        LazyRow(Modifier.padding(horizontal = 12.dp)) {
                            // Chips are numbered from 1 up to seasonsCount inclusive, so 3 gives
                            // 1, 2 and 3. A tap sets the local selection so the chip highlights at
                            // once, then asks the model to switch the season's videos.
                            items((1..project.seasonsCount).toList()) { season ->
                                FilterChip(
                                    selected = selectedSeason == season,
                                    onClick = {
                                        selectedSeason = season
                                        projectViewModel.changeSeason(season)
                                    },
                                    label = { Text("Сезон $season") },
                                    modifier = Modifier.padding(4.dp)
                                )
                            }
                        }
                    }
                }
                // The videos header is always shown, whatever the videos state.
                item(content = ComposableSingletonsProjectScreen.videosHeader)
                // A videos error becomes a single text item under the header instead of replacing
                // the page, and any state other than Success or Error shows an inline spinner.
                when (val videos = videosState) {
                    is ProjectViewModel.VideosState.Success -> {
                        // Keys are video ids and must be unique across loaded pages, because
                        // LazyColumn rejects duplicate keys.
                        items(videos.videos, key = { it.id }) { video -> VideoCard(video = video, onClick = { onVideoClick(video.id) }) }
                        // The load-more row is shown only while the videos state reports hasMore.
                        if (videos.hasMore) {
                            item {
                                TextButton(
                                    onClick = { projectViewModel.loadMoreVideos() },
                                    modifier = Modifier.fillMaxWidth(),
                                    content = ComposableSingletonsProjectScreen.loadMoreButtonLabel
                                )
                            }
                        }
                    }
                    is ProjectViewModel.VideosState.Error -> item { Text(videos.message, modifier = Modifier.padding(16.dp)) }
                    else -> item { Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator() } }
                }
            }
            else -> Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
        }
    }
}
