/*
 * Builds the search tab in Jetpack Compose on top of SearchViewModel, whose uiState flow is
 * collected once and drives every branch of the screen. Typing goes to onQueryChange. The keyboard
 * search action and a tapped suggestion both clear focus and then call onSearch. While searching,
 * one LazyColumn shows a channels header, the result rows, and then either a spinner or an empty
 * message. The last visible list index is streamed to SearchPageCollector so scrolling can trigger
 * paging. The smaller composables below draw single items and pass taps back through the callbacks
 * given to SearchScreen.
 */
package me.norderio.fenvinia.ui.screens.search

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.PlaylistPlay
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import me.norderio.fenvinia.data.model.CombinedSearchItem
import me.norderio.fenvinia.data.model.SearchSuggestion
import me.norderio.fenvinia.ui.components.formatDuration

/**
 * The Поиск tab: a query field with suggestions while typing, and after a search the matching
 * channels in a row above the videos and playlists, with the next page loaded near the end.
 */
@Composable
fun SearchScreen(
    modifier: Modifier = Modifier,
    onLoginRequest: () -> Unit,
    onVideoClick: (String) -> Unit,
    onChannelClick: (Int) -> Unit,
    onPlaylistClick: (String, String) -> Unit
) {
    // viewModel() scopes the instance to the current ViewModelStoreOwner, so the same view model
    // and its state survive recomposition and configuration changes.
    val viewModel: SearchViewModel = viewModel()
    // Both the State holder and its current value are kept: state is this composition's snapshot,
    // while uiState is passed on to helpers that may read it at a later moment.
    val uiState = viewModel.uiState.collectAsState()
    val state = uiState.value
    val focusManager = LocalFocusManager.current
    val listState = rememberLazyListState()
    // Set only by onFocusChanged on the text field and used only to gate the suggestions overlay;
    // it starts false, so no suggestions appear before the field is tapped.
    var fieldFocused by remember { mutableStateOf(false) }
    // Clearing focus first hides the keyboard and flips fieldFocused to false, which closes the
    // suggestions, before the query goes to the view model.
    val search = { query: String ->
        focusManager.clearFocus()
        viewModel.onSearch(query)
    }

    // Keyed on listState, so one collector runs for the life of the list across recompositions.
    // snapshotFlow emits only when the last visible index actually changes. For example, scrolling
    // from last index 18 to 19 emits 19, while small scrolls inside item 19 emit nothing. It emits
    // null while no item is laid out.
    LaunchedEffect(listState) {
        snapshotFlow { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index }
            .collect(SearchPageCollector(viewModel, uiState))
    }

    Column(modifier = modifier.fillMaxSize()) {
        OutlinedTextField(
            value = state.query,
            onValueChange = viewModel::onQueryChange,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp).onFocusChanged { fieldFocused = it.isFocused },
            placeholder = { Text("Поиск видео и каналов") },
            leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
            trailingIcon = { remember(viewModel) { ClearSearchButton(viewModel, uiState) }() },
            singleLine = true,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = { search(state.query) })
        )
        // Placed above both the results and the prompt, so an error stays visible whichever branch
        // is shown.
        state.errorMessage?.let {
            Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(horizontal = 16.dp))
        }
        Box(modifier = Modifier.fillMaxSize()) {
            // The suggestions overlay is drawn later in this same Box, so it lies on top of either
            // the result list or the prompt.
            if (state.isSearching) {
                val results = SearchResultsItem(state.searchResults, onVideoClick, onPlaylistClick)
                LazyColumn(state = listState, modifier = Modifier.fillMaxSize()) {
                    // The header always occupies list index 0, so result i is at list index i + 1.
                    // The paging collector receives these list indices, not result indices.
                    item { ChannelsHeader(state.channels, state.isLoadingChannels, onChannelClick).Content(this) }
                    items(state.searchResults.size) { index -> results.Content(this, index) }
                    // The spinner is added as an extra trailing item while results load. The empty
                    // message appears only after loading ends with zero results, so it does not
                    // flash during the first load.
                    if (state.isLoadingResults) {
                        item {
                            Box(Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
                        }
                    } else if (state.searchResults.isEmpty()) {
                        item { Text("Ничего не найдено", modifier = Modifier.padding(16.dp)) }
                    }
                }
            } else {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text("Введите запрос", color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
            // The suggestions drop down from the field while it has the focus; a search takes the
            // focus away, so suggestions that come after it leave the results in view.
            if (fieldFocused && state.suggestions.isNotEmpty()) {
                // Writing the suggestion into the field before searching keeps the field text
                // equal to the query that was submitted.
                val content = SuggestionItemContent(state.suggestions) { suggestion ->
                    viewModel.onQueryChange(suggestion.getSearchQuery())
                    search(suggestion.getSearchQuery())
                }
                Surface(shadowElevation = 4.dp, modifier = Modifier.fillMaxWidth()) {
                    LazyColumn {
                        items(state.suggestions.size) { index -> with(content) { invoke(index) } }
                    }
                }
            }
        }
    }
}

/**
 * The visible text comes from getDisplayText, but a tap submits getSearchQuery (see SearchScreen).
 * These are two separate calls and may return different strings.
 */
@Composable
fun SuggestionItem(suggestion: SearchSuggestion, onClick: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(Icons.Filled.Search, contentDescription = null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
        Spacer(Modifier.width(12.dp))
        Text(suggestion.getDisplayText(), style = MaterialTheme.typography.bodyLarge)
    }
}

/**
 * Emits only a small spinner while channels load, ignoring the list. Once loading is done, an
 * empty list emits nothing at all, so the section takes up no space above the results.
 */
@Composable
fun ChannelsRow(channels: List<CombinedSearchItem>, isLoadingChannels: Boolean, onChannelClick: (Int) -> Unit) {
    if (isLoadingChannels) {
        Box(Modifier.fillMaxWidth().padding(8.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator(Modifier.size(24.dp)) }
        return
    }
    if (channels.isEmpty()) return
    Column {
        Text("Каналы", style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp))
        val content = ChannelsRowItem(channels, onChannelClick)
        LazyRow { items(channels.size) { index -> content.Content(this, index) } }
    }
}

/**
 * Cards have a fixed 104dp width, which leaves 88dp inside the padding for the 64dp circular
 * avatar. A null name shows as blank, and a null subscriber count drops that line. The count is
 * printed as it is, so 1500 gives "1500 подписчиков".
 */
@Composable
fun ChannelCard(channel: CombinedSearchItem, onClick: () -> Unit) {
    Column(
        modifier = Modifier.width(104.dp).clickable(onClick = onClick).padding(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        AsyncImage(
            model = channel.picture,
            contentDescription = channel.name,
            modifier = Modifier.size(64.dp).clip(CircleShape).background(MaterialTheme.colorScheme.surfaceVariant),
            contentScale = ContentScale.Crop
        )
        Text(channel.name ?: "", style = MaterialTheme.typography.bodySmall, maxLines = 2, overflow = TextOverflow.Ellipsis)
        channel.subscribersCount?.let { Text("$it подписчиков", style = MaterialTheme.typography.labelSmall) }
    }
}

/**
 * The duration badge appears only when duration is non-null, formatted by formatDuration. The
 * author name is the subtitle and is omitted when null.
 */
@Composable
fun SearchVideoResultItem(item: CombinedSearchItem, onClick: () -> Unit) {
    ResultRow(item, onClick, label = item.duration?.let { formatDuration(it) }, subtitle = item.author?.name)
}

@Composable
fun SearchPlaylistResultItem(item: CombinedSearchItem, onClick: () -> Unit) {
    // Playlists get no corner badge. A null videosCount is shown as zero, for example "Плейлист ·
    // 0 видео".
    ResultRow(item, onClick, label = null, subtitle = "Плейлист · ${item.videosCount ?: 0} видео", playlist = true)
}

/**
 * The thumbnail box is 16:9 (144 / 16 = 9, and 9 × 9 = 81). Its surfaceVariant background shows
 * while the image loads or when it has no URL. The playlist icon is centred over the image and the
 * label sits in the bottom-end corner on a surface backing. The title wraps to two lines and the
 * subtitle is kept to one.
 */
@Composable
private fun ResultRow(item: CombinedSearchItem, onClick: () -> Unit, label: String?, subtitle: String?, playlist: Boolean = false) {
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(Modifier.width(144.dp).height(81.dp).background(MaterialTheme.colorScheme.surfaceVariant)) {
            AsyncImage(item.thumbnailUrl, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            if (playlist) Icon(Icons.AutoMirrored.Filled.PlaylistPlay, null, Modifier.align(Alignment.Center))
            label?.let {
                Text(it, style = MaterialTheme.typography.labelSmall, modifier = Modifier.align(Alignment.BottomEnd).background(MaterialTheme.colorScheme.surface).padding(2.dp))
            }
        }
        Spacer(Modifier.width(12.dp))
        Column {
            Text(item.title ?: "", style = MaterialTheme.typography.titleSmall, maxLines = 2, overflow = TextOverflow.Ellipsis)
            subtitle?.let { Text(it, style = MaterialTheme.typography.bodySmall, maxLines = 1) }
        }
    }
}
