/*
 * Renders the home feed screen from a HomeViewModel. HomeScreen collects three state flows (feed
 * state, a map of video states keyed by resource URL, and the selected resource URL), asks the
 * model to load the feed whenever the auth flag changes, and picks a loading, success or error
 * layout from the feed state. On success the feed's tabs become a row of resource chips; tapping
 * one calls loadVideos, and the area below reads the selected URL's entry in the video map to show
 * a spinner, a list or grid, or an error. A bottom sheet toggles which resources are visible and
 * stores the set through the model.
 */
package me.norderio.fenvinia.ui.screens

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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.selection.selectable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LoadingIndicator
import androidx.compose.material3.LoadingIndicatorDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.launch
import me.norderio.fenvinia.data.models.Feed
import me.norderio.fenvinia.data.models.FeedResource
import me.norderio.fenvinia.data.models.Video
import me.norderio.fenvinia.ui.components.TabsSelectionBottomSheet
import me.norderio.fenvinia.ui.utils.isLandscape
import me.norderio.fenvinia.ui.viewmodel.AuthViewModel
import me.norderio.fenvinia.viewmodel.FeedUiState
import me.norderio.fenvinia.viewmodel.HomeViewModel
import me.norderio.fenvinia.viewmodel.VideosUiState

/**
 * Entry composable. It owns no state of its own; everything comes from the HomeViewModel flows,
 * and the authViewModel is only handed to the feed error screen so it can offer logout.
 */
@Composable
fun HomeScreen(
    modifier: Modifier = Modifier,
    onVideoClick: (String) -> Unit = {},
    authViewModel: AuthViewModel,
    isAuthenticated: Boolean
) {
    // viewModel() returns the instance scoped to the current ViewModelStoreOwner, so
    // recompositions reuse the same model and its flows.
    val model: HomeViewModel = viewModel()
    val homeUiState by model.feedState.collectAsState()
    val videosState by model.videosState.collectAsState()
    val selectedResourceUrl by model.selectedResourceUrl.collectAsState()

    // Keyed on isAuthenticated, so the effect runs on first composition and again each time the
    // flag flips, reloading the feed for the new auth state.
    LaunchedEffect(isAuthenticated) {
        model.loadFeed(isAuthenticated)
    }

    Column(
        modifier = modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Idle is drawn like Loading, so there is no blank frame before the first load starts. On
        // success the AuthState is rebuilt from the boolean instead of being read from
        // authViewModel, and a null selected URL becomes an empty string before it is passed on.
        when (val state = homeUiState) {
            is FeedUiState.Loading, FeedUiState.Idle -> LoadingScreen()
            is FeedUiState.Success -> SuccessScreen(
                feed = state.feed,
                videosState = videosState,
                selectedResourceUrl = selectedResourceUrl.orEmpty(),
                onResourceClick = { url -> model.loadVideos(url) },
                onVideoClick = onVideoClick,
                model = model,
                state = if (isAuthenticated) AuthViewModel.AuthState.Authenticated else AuthViewModel.AuthState.Unauthenticated
            )

            is FeedUiState.Error -> ErrorScreen(state.message, authViewModel)
        }
    }
}

/**
 * Full-screen centered indeterminate indicator with a caption, shown while the whole feed is
 * loading.
 */
@Composable
private fun LoadingScreen() {
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(
            modifier = Modifier.padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            LoadingIndicator(
                modifier = Modifier.padding(16.dp),
                color = MaterialTheme.colorScheme.primary,
                polygons = LoadingIndicatorDefaults.IndeterminateIndicatorPolygons
            )
            Text(
                "Загрузка видео...",
                modifier = Modifier.padding(top = 8.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyLarge
            )
        }
    }
}

/**
 * Builds the chip row, the pull-to-refresh video area and the optional tab-selection sheet. Chip
 * clicks and refreshes both go back to the model through loadVideos.
 */
@Composable
private fun SuccessScreen(
    feed: Feed,
    videosState: Map<String, VideosUiState>,
    selectedResourceUrl: String,
    onResourceClick: (String) -> Unit,
    onVideoClick: (String) -> Unit,
    model: HomeViewModel,
    state: AuthViewModel.AuthState
) {
    // Flattens every tab's resources into one list in tab order. It is recomputed only when a
    // different feed instance arrives.
    val allResources = remember(feed) {
        feed.tabs.flatMap { tab -> tab.resources }
    }

    // For signed-in users a synthetic recommendations entry with id -1 is put first, so it always
    // leads the chip row and the sheet. Signed-out users get the plain flattened list.
    val resources = remember(allResources, state) {
        if (state is AuthViewModel.AuthState.Authenticated) {
            listOf(
                FeedResource(-1, "Для вас", "recommendations", 0, "recommendations://for_you")
            ) + allResources
        } else {
            allResources
        }
    }

    // Unkeyed remember, so it is computed once for this composable's lifetime. It takes the
    // model's saved set if there is one, otherwise every URL of the current resources. Later
    // changes to resources, such as the prepended entry appearing after sign-in, do not reset it.
    val visibleResources = remember {
        mutableStateOf(model.getVisibleResources() ?: resources.map { it.url }.toSet())
    }
    // An empty visible set means show everything, not nothing. With resources A, B, C, the set {B}
    // gives [B] and the set {} gives [A, B, C]. The widget and banner exclusion then applies in
    // both cases.
    val filteredResources = remember(resources, visibleResources.value) {
        val set = visibleResources.value
        val base = if (set.isEmpty()) resources else resources.filter { it.url in set }
        // Исключаем виджеты и баннеры
        base.filter { res -> !res.url.contains("widget_type=") && !res.url.contains("banner") }
    }

    // Local UI flags. showSheet controls whether the sheet is composed at all, and isRefreshing
    // drives the pull indicator.
    val showSheet = remember { mutableStateOf(false) }
    val sheetState = rememberModalBottomSheetState()
    val scope = rememberCoroutineScope()
    val isRefreshing = remember { mutableStateOf(false) }
    val pullToRefreshState = rememberPullToRefreshState()

    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Header row: the title takes all remaining width through weight(1f), which pushes the
        // tune button to the end.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "Главная",
                modifier = Modifier.weight(1f),
                color = MaterialTheme.colorScheme.primary,
                fontSize = 28.sp,
                fontWeight = FontWeight.Bold
            )
            // Only opens the sheet. Edits happen through the sheet's callbacks below.
            IconButton(onClick = { showSheet.value = true }) {
                Icon(Icons.Filled.Tune, contentDescription = "Выбрать разделы")
            }
        }

        // Resources (tabs) horizontally scrollable
        if (filteredResources.isNotEmpty()) {
            // The whole row is skipped when nothing passes the filters. A chip counts as selected
            // by exact URL equality with selectedResourceUrl.
            LazyRow(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 8.dp)
            ) {
                items(filteredResources) { resource ->
                    ResourceChip(
                        resource = resource,
                        isSelected = resource.url == selectedResourceUrl,
                        onClick = { onResourceClick(resource.url) }
                    )
                }
            }
        }

        // A pull reloads the currently selected URL with the extra flag set to true. The chip row
        // stays outside this box, so it does not move during the gesture.
        PullToRefreshBox(
            isRefreshing = isRefreshing.value,
            onRefresh = {
                scope.launch {
                    // The flag is raised before the reload and cleared after loadVideos returns.
                    // While it is true, the Loading branch below hides its own spinner, so only
                    // the pull indicator is shown.
                    isRefreshing.value = true
                    model.loadVideos(selectedResourceUrl, true)
                    isRefreshing.value = false
                }
            },
            modifier = Modifier
                .fillMaxSize()
                .padding(top = 16.dp),
            state = pullToRefreshState
        ) {
            // Looks up the state for the selected URL only. A URL with no entry in the map yields
            // null and leaves the area empty.
            when (val state = videosState[selectedResourceUrl]) {
                is VideosUiState.Loading -> {
                    if (!isRefreshing.value) {
                        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                            LoadingIndicator(
                                modifier = Modifier.padding(16.dp),
                                color = MaterialTheme.colorScheme.primary,
                                polygons = LoadingIndicatorDefaults.IndeterminateIndicatorPolygons
                            )
                        }
                    }
                }

                is VideosUiState.Success -> {
                    // The video list handles its own empty case.
                    VideosList(videos = state.videos, onVideoClick = onVideoClick)
                }

                is VideosUiState.Error -> {
                    // No AuthViewModel is passed here, so video errors never show the logout
                    // button, even when they carry the auth prefix.
                    ErrorScreen(state.message)
                }

                null, VideosUiState.Idle -> {}
            }
        }
    }

    // The sheet receives the full resources list rather than the filtered one, so hidden entries
    // can be switched back on. Each toggle updates the local state, which recomputes
    // filteredResources, and persists the set; for example {A, B} with B unchecked becomes {A}.
    if (showSheet.value) {
        val current = visibleResources.value
        TabsSelectionBottomSheet(
            sheetState = sheetState,
            resources = resources,
            visibleSet = current,
            onToggle = { url, checked ->
                val newSet = if (checked) visibleResources.value + url else visibleResources.value - url
                visibleResources.value = newSet
                model.setVisibleResources(newSet)
            },
            onHide = {
                scope.launch {
                    // The flag is cleared only after the hide animation finishes, so the sheet
                    // stays composed until it has slid away.
                    sheetState.hide()
                    showSheet.value = false
                }
            },
            onDone = {
                scope.launch {
                    sheetState.hide()
                    showSheet.value = false
                }
            }
        )
    }
}

/**
 * Shows a centered message for an empty list. Otherwise it uses a two-column grid in landscape and
 * a single column in portrait, iterating by index.
 */
@Composable
fun VideosList(videos: List<Video>, onVideoClick: (String) -> Unit) {
    val isLandscape = isLandscape()
    if (videos.isEmpty()) {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text("Видео не найдены", color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    } else {
        if (isLandscape) {
            LazyVerticalGrid(
                columns = GridCells.Fixed(2),
                modifier = Modifier.fillMaxSize()
            ) {
                // Both branches build an item-content function from the full list and invoke it
                // with the current lazy scope and index. The portrait branch wraps the callback so
                // the clicked video's id is what reaches onVideoClick.
                items(videos.size) { index ->
                    VideoItem(videos, onVideoClick).invoke(this, index)
                }
            }
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize()
            ) {
                items(videos.size) { index ->
                    VideosItemContent(videos) { onVideoClick(it.id) }(this, index)
                }
            }
        }
    }
}

/**
 * Messages starting with "AUTH_ERROR:" count as auth errors. For example, "AUTH_ERROR: session
 * expired" displays "session expired" with an account icon, while any other text gets the "Ошибка:
 * " prefix and a warning icon.
 */
@Composable
fun ErrorScreen(message: String, model: AuthViewModel?=null) {
    val isAuthError = message.startsWith("AUTH_ERROR:")
    val displayMessage = if (isAuthError) {
        message.removePrefix("AUTH_ERROR: ")
    } else {
        "Ошибка: $message"
    }
    
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(
            modifier = Modifier.padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            val icon = if (isAuthError) Icons.Filled.AccountCircle else Icons.Filled.Warning
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(64.dp),
                tint = MaterialTheme.colorScheme.error
            )
            Spacer(modifier = Modifier.height(16.dp))
            Text(
                displayMessage,
                color = MaterialTheme.colorScheme.error,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyLarge
            )
            // Logout is offered only for auth errors when a model was supplied. Logging out is the
            // only action on this screen; there is no retry.
            if (isAuthError && model != null) {
                Spacer(modifier = Modifier.height(24.dp))
                Button(
                    onClick = {
                        model.logout()
                              },
                    colors = ButtonDefaults.buttonColors(
                        containerColor = MaterialTheme.colorScheme.error
                    )
                ) {
                    Text("Выйти")
                }
                Spacer(modifier = Modifier.height(8.dp))
                Text(
                    "После выхода войдите заново",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}

/**
 * Selectable chip whose background, content color and font weight all switch on isSelected. The
 * click is forwarded unchanged to the caller.
 */
@Composable
fun ResourceChip(resource: FeedResource, isSelected: Boolean, onClick: () -> Unit) {
    Surface(
        modifier = Modifier
            .padding(4.dp)
            .selectable(
                selected = isSelected,
                onClick = onClick
            ),
        shape = MaterialTheme.shapes.small,
        color = if (isSelected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surfaceVariant,
        contentColor = if (isSelected) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurfaceVariant
    ) {
        Text(
            text = resource.name,
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
            fontSize = 12.sp,
            fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal
        )
    }
}
