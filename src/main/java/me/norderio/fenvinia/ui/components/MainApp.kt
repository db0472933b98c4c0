/*
 * Builds the app's root screen: a Scaffold with the main destination screens, and a stack of
 * overlays drawn over it for a local video, a channel, a project, a playlist and the donate page.
 * Which overlay is open is held in nullable state holders, and child composables and callbacks
 * open or close overlays by writing them. The shared video player is driven by PlayerState, and
 * its mode decides whether the bottom bar is shown and how far overlays are padded up. On first
 * launch a disclaimer dialog blocks the UI until the user accepts it; the analytics choice is then
 * saved and passed to AppMetrica.
 */
package me.norderio.fenvinia.ui.components

import android.content.Context
import android.util.Log
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import androidx.lifecycle.viewmodel.compose.viewModel
import me.norderio.fenvinia.data.api.RutubeApiService
import me.norderio.fenvinia.data.preferences.AppPreferences
import me.norderio.fenvinia.ui.navigation.AppDestinations
import me.norderio.fenvinia.ui.screens.ChannelScreen
import me.norderio.fenvinia.ui.screens.DonateScreen
import me.norderio.fenvinia.ui.screens.LocalVideoPlayerScreen
import me.norderio.fenvinia.ui.screens.PlaylistScreen
import me.norderio.fenvinia.ui.screens.ProjectScreen
import me.norderio.fenvinia.ui.state.PlayerMode
import me.norderio.fenvinia.ui.state.PlayerState
import me.norderio.fenvinia.ui.viewmodel.AuthViewModel
import me.norderio.fenvinia.ui.viewmodel.SubscriptionsViewModel
import me.norderio.fenvinia.viewmodels.ProjectViewModel

@Composable
fun MainApp(
    currentDestination: AppDestinations,
    onDestinationChanged: (AppDestinations) -> Unit,
    modifier: Modifier = Modifier,
    authViewModel: AuthViewModel,
    onRequestAuth: ((() -> Unit) -> Unit)? = null,
) {
    val context = LocalContext.current
    // Each overlay's state is kept both as a MutableState object and as a delegated var; the
    // objects are passed to MainAppContent and the navigation bars so they can write them, and
    // null means that overlay is closed.
    val localVideoIdState = remember { mutableStateOf<String?>(null) }
    var localVideoId by localVideoIdState
    val channelIdState = remember { mutableStateOf<Long?>(null) }
    var channelId by channelIdState
    val projectIdState = remember { mutableStateOf<Long?>(null) }
    var projectId by projectIdState
    val playlistIdState = remember { mutableStateOf<Long?>(null) }
    var playlistId by playlistIdState
    val playlistTitleState = remember { mutableStateOf<String?>(null) }
    var playlistTitle by playlistTitleState
    var tags by remember { mutableStateOf<List<String>>(emptyList()) }
    val showDonateState = remember { mutableStateOf(false) }
    var showDonate by showDonateState

    // derivedStateOf re-reads PlayerState on each snapshot change; the player counts as visible
    // exactly when a current video id is set, whatever the mode.
    val playerMode by remember { derivedStateOf { PlayerState.playerMode } }
    val currentVideoId by remember { derivedStateOf { PlayerState.currentVideoId } }
    val isPlayerVisible = currentVideoId != null
    
    // Отладочное логирование состояния плеера
    LaunchedEffect(currentVideoId, playerMode) {
        // The effect is keyed on both values, so it logs once on first composition and again on
        // each change of either.
        Log.d("MainApp", "Player state changed: videoId=$currentVideoId, mode=$playerMode, visible=$isPlayerVisible")
    }
    
    // Диалог дисклеймера при первом запуске
    val preferences = remember { context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE) }
    // The flag is read once, on first composition; the dialog keeps showing on every launch until
    // the confirm button writes disclaimer_shown = true.
    var showDisclaimer by remember { mutableStateOf(!preferences.getBoolean("disclaimer_shown", false)) }
    
    // Проверка авторизации для закрытия интерфейса подписок при выходе
    val authState by authViewModel.authState.collectAsState()
    // Only the Authenticated state counts; any other auth state is treated as logged out.
    val isAuthenticated = authState is AuthViewModel.AuthState.Authenticated
    
    val subscriptionsViewModel: SubscriptionsViewModel = viewModel()

    // Keyed on isAuthenticated, so this runs on first composition and on every login or logout.
    // Signed in, it syncs the subscription marks (channel header, player) with the site's list. It
    // only redirects when the user is not authenticated and is on SUBSCRIPTIONS.
    LaunchedEffect(isAuthenticated) {
        // Runs on first composition too, so subscriptions load at startup when a session already
        // exists.
        if (isAuthenticated) subscriptionsViewModel.loadSubscriptions()
        if (!isAuthenticated && currentDestination == AppDestinations.SUBSCRIPTIONS) {
            onDestinationChanged(AppDestinations.HOME)
            Log.d("MainApp", "User logged out, switching to HOME")
        }
    }

    // Starts at 0.dp and is handed to MainAppNavigationBar as a writable holder, so overlays and
    // the player read it as the bar's height.
    val bottomPaddingState = remember { mutableStateOf(0.dp) }
    val bottomPadding by bottomPaddingState
    val density = LocalDensity.current

    // Показываем хром (боттом‑бар/плеер) только когда не открыт локальный плеер и плеер не в полноэкранном режиме
    val showChrome = (localVideoId == null) && (PlayerState.playerMode != PlayerMode.FULLSCREEN)

    // Children are stacked in declaration order, later ones on top, except that the navigation
    // bars use zIndex 10 and so stay above the player and the overlays.
    Box(
        modifier = modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {

        // Нижний слой - основные экраны приложения
        Scaffold(
            modifier = Modifier.fillMaxSize(),
            bottomBar = {
                if (showChrome) {
                    // An empty 64dp placeholder; its fixed height is what the Scaffold reports as
                    // bottom inner padding, so the main content ends above the real bar drawn
                    // later in the Box.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(64.dp)
                            .padding(bottom = with(density) { bottomPadding.toPx().toDp() })
                    )
                }
            },
            content = { innerPadding ->
                MainAppContent(
                    currentDestination = currentDestination,
                    authViewModel = authViewModel,
                    isAuthenticated = isAuthenticated,
                    onDestinationChanged = onDestinationChanged,
                    onLoginRequest = onRequestAuth ?: {},
                    currentChannelId = channelIdState,
                    currentPlaylistId = playlistIdState,
                    currentPlaylistTitle = playlistTitleState,
                    currentLocalVideoPath = localVideoIdState,
                    showDonateScreen = showDonateState
                )(innerPadding)
            }
        )

        // Локальный плеер как оверлей
        if (localVideoId != null) {
            // Drawn above the Scaffold; onBack clears the path, which also makes showChrome true
            // again.
            LocalVideoPlayerScreen(
                filePath = localVideoId!!,
                onBack = { localVideoId = null },
                modifier = Modifier.fillMaxSize()
            )
        }

        // Канал как оверлей (но не перекрывает плеер)
        if (channelId != null) {
            // Opening a project from here leaves channelId set, so closing the project returns to
            // the channel. The extra 64dp below the bar keeps content clear of the collapsed mini
            // player, e.g. a 56dp bar plus the mini player gives 120dp.
            ChannelScreen(
                channelId = channelId!!,
                onBack = { channelId = null },
                onVideoClick = { clickedVideoId ->
                    // показываем обычный плеер без авто‑перехода в фуллскрин
                    PlayerState.showPlayer(clickedVideoId, null, null, null, PlayerMode.EXPANDED)
                },
                onProjectClick = { pid -> projectId = pid },
                onPlaylistClick = { id, title ->
                    playlistId = id
                    playlistTitle = title
                },
                modifier = Modifier
                    .fillMaxSize()
                    .padding(bottom = bottomPadding)
                    .then(if (PlayerState.playerMode == PlayerMode.COLLAPSED && PlayerState.currentVideoId != null) Modifier.padding(bottom = 64.dp) else Modifier)
            )
        }

        // Проект как оверлей (над каналом)
        if (projectId != null) {
            // The project screen takes no modifier, so the padding is applied through this
            // wrapping Box.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(bottom = bottomPadding)
                    .then(if (PlayerState.playerMode == PlayerMode.COLLAPSED && PlayerState.currentVideoId != null) Modifier.padding(bottom = 64.dp) else Modifier)
            ) {
                // Both objects are remembered inside the if block, so they are dropped when
                // projectId becomes null and rebuilt for the next project; being created with
                // remember and not viewModel(), they do not outlive the composition.
                val apiService = remember { RutubeApiService(context) }
                val projectViewModel: ProjectViewModel = remember {
                    ProjectViewModel(apiService)
                }
                // Going to a channel clears projectId first, because the channel overlay is drawn
                // below the project and would otherwise stay hidden.
                ProjectScreen(
                    projectId = projectId!!,
                    projectViewModel = projectViewModel,
                    onBack = { projectId = null },
                    onVideoClick = { clickedVideoId ->
                        PlayerState.showPlayer(clickedVideoId, null, null, null, PlayerMode.EXPANDED)
                    },
                    onChannelClick = { id ->
                        projectId = null
                        channelId = id
                    }
                )
            }
        }

        // Плейлист как оверлей (над каналом)
        if (playlistId != null && playlistTitle != null) {
            // Shown only when both id and title are set; onBack clears both so a stale title
            // cannot reopen it.
            PlaylistScreen(
                playlistId = playlistId!!,
                playlistTitle = playlistTitle!!,
                onBack = { playlistId = null; playlistTitle = null },
                onVideoClick = { clickedVideoId ->
                    PlayerState.showPlayer(clickedVideoId, null, null, null, PlayerMode.EXPANDED)
                },
                modifier = Modifier
                    .fillMaxSize()
                    .padding(bottom = bottomPadding)
                    .then(if (PlayerState.playerMode == PlayerMode.COLLAPSED && PlayerState.currentVideoId != null) Modifier.padding(bottom = 64.dp) else Modifier)
            )
        }

        // Донат страница как оверлей (плавающий экран)
        if (showDonate) {
            // Declared after the other overlays, so it is drawn over them.
            DonateScreen(onBack = { showDonate = false })
        }

        // Нижний навбар поверх открытых оверлеев
        val isOverlayScreen = channelId != null || projectId != null || (playlistId != null && playlistTitle != null)
        
        // With an overlay open, this bar replaces the plain one and also receives the channel,
        // project and playlist holders.
        if (showChrome && isOverlayScreen) {
            NavigationBar(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .zIndex(10f),
                content = {
                    MainAppOverlayNavigationBar(
                        isAuthenticated = isAuthenticated,
                        currentDestination = currentDestination,
                        onDestinationChanged = onDestinationChanged,
                        currentChannelId = channelIdState,
                        currentProjectId = projectIdState,
                        currentPlaylistId = playlistIdState,
                        currentPlaylistTitle = playlistTitleState
                    )
                }
            )
        }

        // Without an overlay the plain bar is shown; its measured height lifts the mini player
        // and the overlays above it.
        Box(modifier = Modifier.align(Alignment.BottomCenter).zIndex(10f)) {
            // Always composed, with visibility passed as a flag; showChrome false or an open
            // overlay hides it.
            MainAppNavigationBar(
                showNavigationBar = showChrome && !isOverlayScreen,
                density = density,
                navigationBarHeight = bottomPaddingState,
                isAuthenticated = isAuthenticated,
                currentDestination = currentDestination,
                onDestinationChanged = onDestinationChanged
            )
        }

        // The streaming player is not composed while a local file plays, so the two never show
        // together.
        if (isPlayerVisible && localVideoId == null) {
            // Unlike isOverlayScreen, a playlist counts here from its id alone.
            val isAnyOverlayVisible = channelId != null || projectId != null || playlistId != null
            // currentVideoId is non-null here because isPlayerVisible was checked; the measured
            // bar height lets the player sit above the bar.
            YouTubeStylePlayer(
                videoId = currentVideoId!!,
                playerMode = playerMode,
                showControls = isAnyOverlayVisible,
                navigationBarHeight = bottomPadding,
                onNavigateToVideo = { newVideoId -> PlayerState.showPlayer(newVideoId, null, null, null, PlayerMode.EXPANDED) },
                onChannelClick = { id ->
                    // сворачиваем плеер и открываем канал
                    if (PlayerState.currentVideoId != null) {
                        // Collapsing first matters because the channel overlay is drawn below the
                        // player; as a mini player it leaves the channel in view.
                        PlayerState.collapseToMini()
                    }
                    channelId = id
                }
            )
        }

        // Диалог дисклеймера при первом запуске
        if (showDisclaimer) {
            // Remembered inside the if block, so the switch's value lives only while the dialog is
            // shown; consent starts on.
            var analyticsConsent by remember { mutableStateOf(true) } // По умолчанию согласие включено
            
            // The dismiss handler does nothing, so tapping outside or pressing back leaves the
            // dialog open; only the confirm button closes it.
            AlertDialog(
                onDismissRequest = { /* Нельзя закрыть без ответа */ },
                title = { Text("Важная информация") },
                text = {
                    Column(
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                        horizontalAlignment = Alignment.Start
                    ) {
                        Text(
                            text = "Данный клиент не связан с RUTUBE и Газпроммедиа холдингом.\n\nЭто неофициальное приложение, разработанное независимым разработчиком. Использование приложения осуществляется на ваш собственный риск.",
                            style = MaterialTheme.typography.bodyMedium
                        )
                        
                        HorizontalDivider()
                        
                        // Согласие на аналитику
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(
                                text = "Разрешить сбор аналитики",
                                modifier = Modifier.weight(1f),
                                style = MaterialTheme.typography.bodyMedium
                            )
                            Switch(
                                checked = analyticsConsent,
                                onCheckedChange = { analyticsConsent = it }
                            )
                        }
                        
                        Text(
                            text = "Аналитика помогает улучшить приложение. Вы можете изменить это в настройках.",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                },
                confirmButton = {
                    TextButton(
                        onClick = {
                            // Сохраняем все настройки
                            preferences.edit().apply {
                                // Writing disclaimer_shown is what stops the dialog on later
                                // launches; apply() saves asynchronously, and the dialog is hidden
                                // through showDisclaimer right away.
                                putBoolean("disclaimer_shown", true)
                                // Stored inverted: the switch holds consent, while the preference
                                // holds whether analytics is disabled.
                                putBoolean("analytics_disabled", !analyticsConsent)
                                apply()
                            }
                            
                            // Синхронизируем с AppPreferences
                            AppPreferences.getInstance(context).setAnalyticsDisabled(!analyticsConsent)
                            
                            // Устанавливаем разрешение сбора аналитики
                            try {
                                // AppMetrica is looked up by reflection, so this code compiles and
                                // runs without a compile-time reference to that library.
                                val appMetricaClass = Class.forName("io.appmetrica.analytics.AppMetrica")
                                val method = appMetricaClass.getMethod(
                                    "setDataSendingEnabled",
                                    Boolean::class.javaPrimitiveType
                                )
                                // A null receiver calls it as a static method; any failure, such
                                // as ClassNotFoundException when the library is absent, is caught
                                // and ignored, and the dialog still closes.
                                method.invoke(null, analyticsConsent)
                            } catch (e: Exception) {
                                // Игнорируем
                            }
                            
                            showDisclaimer = false
                        }
                    ) {
                        // Accepting is the only way out of the dialog; it saves both values before
                        // hiding it.
                        Text("Принять и продолжить")
                    }
                }
            )
        }
    }
}
