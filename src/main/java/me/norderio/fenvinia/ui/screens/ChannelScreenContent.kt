/*
 * Shows the channel screen body according to the channel load state. While loading it shows a
 * centered spinner. On error it shows the message and a retry button that asks the view model to
 * load the channel again. On success it shows a lazy list with a header, the tab row, the tab
 * title and one item for the selected tab. All data arrives through constructor fields, and
 * selectedTab is mutable state shared with the tab row, which writes it, while this list reads it.
 */
package me.norderio.fenvinia.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import me.norderio.fenvinia.ui.viewmodel.ChannelViewModel

/**
 * Основное содержимое экрана канала
 */
internal class ChannelScreenContent(
    private val modifier: Modifier,
    private val viewModel: ChannelViewModel,
    private val tabs: List<String>,
    private val videosState: State<ChannelViewModel.VideosState>,
    private val onVideoClick: (String) -> Unit,
    private val channelId: Long,
    private val projectsState: State<ChannelViewModel.ProjectsState>,
    private val onProjectClick: (Long) -> Unit,
    private val playlistsState: State<ChannelViewModel.PlaylistsState>,
    private val onPlaylistClick: (Long, String) -> Unit,
    private val channelState: State<ChannelViewModel.ChannelState>,
    private val selectedTab: MutableState<Int>
) {
    @Composable
    operator fun invoke(padding: PaddingValues) {
        // Copying the state into a local val lets each when branch smart-cast it, so state.message
        // and state.channel can be read directly.
        val state = channelState.value

        when (state) {
            is ChannelViewModel.ChannelState.Loading -> {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    CircularProgressIndicator()
                }
            }

            is ChannelViewModel.ChannelState.Error -> {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(
                            "Ошибка загрузки канала",
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.titleMedium
                        )
                        Spacer(Modifier.height(8.dp))
                        Text(
                            state.message,
                            style = MaterialTheme.typography.bodyMedium
                        )
                        Spacer(Modifier.height(16.dp))
                        // Retry reloads the channel using the same channelId this content was
                        // built with.
                        Button(onClick = { viewModel.loadChannel(channelId) }) {
                            Text("Повторить")
                        }
                    }
                }
            }

            is ChannelViewModel.ChannelState.Success -> {
                val channel = state.channel

                // The remember keys mean the list-building lambda is created again only when one
                // of these values changes. selectedTab is not a key, but the lambda reads
                // selectedTab.value each time it runs instead of capturing a fixed index.
                val content: LazyListScope.() -> Unit = remember(
                    channel, viewModel,
                    tabs, videosState, onVideoClick, channelId,
                    projectsState, onProjectClick,
                    playlistsState, onPlaylistClick
                ) {
                    {
                        // Each helper is built and then called at once with the item scope as its
                        // receiver.
                        item { ChannelHeaderItem(channel, viewModel)(this) }
                        item { TabRowItem(selectedTab, tabs)(this) }
                        item { TabTitle(tabs, selectedTab)(this) }

                        // The tab is chosen by the label at the selected index. For example, with
                        // tabs of "Видео" and "Проекты" and an index of 1, only the projects item
                        // is added. A label that matches none of the four strings leaves only the
                        // header, tab row and title. An index outside tabs throws.
                        if (tabs[selectedTab.value] == "Видео") {
                            item { VideosTab(onVideoClick, viewModel, channelId, videosState)(this) }
                        }
                        if (tabs[selectedTab.value] == "Проекты") {
                            item { ProjectsTab(onProjectClick, projectsState)(this) }
                        }
                        if (tabs[selectedTab.value] == "Плейлисты") {
                            item { PlaylistsTab(onPlaylistClick, playlistsState)(this) }
                        }
                        if (tabs[selectedTab.value] == "О канале") {
                            // This item is given only the loaded channel.
                            item { ChannelAboutItem(channel) }
                        }
                    }
                }

                // The caller's modifier is combined with full size and the scaffold padding.
                LazyColumn(
                    modifier = modifier
                        .fillMaxSize()
                        .padding(padding),
                    content = content
                )
            }
        }
    }
}
