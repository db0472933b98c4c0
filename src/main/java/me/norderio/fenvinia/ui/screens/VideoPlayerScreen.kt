package me.norderio.fenvinia.ui.screens

import android.content.Context
import android.content.Intent
import android.util.Log
import android.util.TypedValue
import android.view.GestureDetector
import android.view.MotionEvent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.Summarize
import androidx.compose.material.icons.filled.ThumbDown
import androidx.compose.material.icons.filled.ThumbUp
import androidx.compose.material.icons.outlined.ThumbDown
import androidx.compose.material.icons.outlined.ThumbUp
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.net.toUri
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.CaptionStyleCompat
import androidx.media3.ui.PlayerView
import coil.compose.AsyncImage
import kotlin.math.abs
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import me.norderio.fenvinia.data.api.RutubeApiService
import me.norderio.fenvinia.data.api.Yandex300Service
import me.norderio.fenvinia.data.download.VideoDownloadManager
import me.norderio.fenvinia.data.download.VideoQuality
import me.norderio.fenvinia.data.models.SponsorBlockSegment
import me.norderio.fenvinia.data.models.VideoPlayResponse
import me.norderio.fenvinia.data.models.VideoRecommendation
import me.norderio.fenvinia.data.models.VideoVotes
import me.norderio.fenvinia.data.preferences.AppPreferences
import me.norderio.fenvinia.data.repository.ReactionsRepository
import me.norderio.fenvinia.data.repository.SubscriptionsRepository
import me.norderio.fenvinia.service.MediaPlaybackService
import me.norderio.fenvinia.ui.components.SponsorBlockMarkButton
import me.norderio.fenvinia.ui.components.VideoCard
import me.norderio.fenvinia.ui.state.PlayerMode
import me.norderio.fenvinia.ui.state.PlayerState
import me.norderio.fenvinia.ui.viewmodel.CommentsViewModel
import me.norderio.fenvinia.ui.viewmodel.SubscriptionsViewModel

private const val TAG = "VideoPlayerScreen"

/**
 * The player screen: loads the play options, plays the HLS stream in a media3 ExoPlayer held by
 * PlayerState (the mini player keeps showing it), and around it the title, author, votes,
 * subscription, download, summary, SponsorBlock marking, subtitles, comments and recommendations.
 */
@Composable
fun VideoPlayerScreen(
    videoId: String,
    onMinimize: () -> Unit,
    onMinimizeWithMeta: (String, String?, String?) -> Unit,
    onOpenVideo: (String) -> Unit,
    onChannelClick: (Long) -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    val preferences = remember { AppPreferences.getInstance(context) }
    val api = remember { RutubeApiService(context) }
    DisposableEffect(api) { onDispose { api.close() } }

    var options by remember(videoId) { mutableStateOf<VideoPlayResponse?>(null) }
    var error by remember(videoId) { mutableStateOf<String?>(null) }
    var ended by remember(videoId) { mutableStateOf(false) }
    var segments by remember(videoId) { mutableStateOf<List<SponsorBlockSegment>>(emptyList()) }
    var recommendations by remember(videoId) { mutableStateOf<List<VideoRecommendation>>(emptyList()) }
    val subtitlesEnabled by preferences.subtitlesEnabled.collectAsState()
    val selectedSubtitleId by preferences.selectedSubtitleId.collectAsState()
    val sponsorBlockEnabled by preferences.sponsorBlockEnabled.collectAsState()
    val isFullscreen = PlayerState.playerMode == PlayerMode.FULLSCREEN

    LaunchedEffect(videoId) {
        api.getVideoPlayOptions(videoId)
            .onSuccess { response ->
                if (response.video_balancer?.m3u8 == null) error = "Видео недоступно" else options = response
            }
            .onFailure { error = it.message ?: "Не удалось загрузить видео" }
        api.getVideoRecommendations(videoId).onSuccess { recommendations = it }
    }
    LaunchedEffect(videoId, sponsorBlockEnabled) {
        if (sponsorBlockEnabled) api.getSponsorBlockTimestamps(videoId).onSuccess { segments = it }
    }

    val player = PlayerState.currentPlayer.takeIf { PlayerState.currentVideoId == videoId }
    val loaded = options
    LaunchedEffect(loaded) {
        if (loaded == null || PlayerState.currentPlayer != null || PlayerState.currentVideoId != videoId) return@LaunchedEffect
        PlayerState.currentVideoTitle = loaded.title
        PlayerState.currentVideoAuthor = loaded.author?.name
        PlayerState.currentPlayer = buildPlayer(context, preferences, loaded, PlayerState.startPositionMs).also {
            it.addListener(PlaybackReporter(RutubeApiService(context), videoId, it))
        }
        context.startService(Intent(context, MediaPlaybackService::class.java))
    }

    // SponsorBlock skips and the end of the video, while the screen shows.
    LaunchedEffect(player) {
        val current = player ?: return@LaunchedEffect
        while (true) {
            delay(500)
            sponsorSkipTarget(current.currentPosition / 1000f, segments)?.let { current.seekTo((it * 1000).toLong()) }
            ended = current.playbackState == Player.STATE_ENDED
        }
    }

    // With autoplay of the next video on, the first recommendation starts after the delay.
    var countdown by remember(videoId) { mutableStateOf<Int?>(null) }
    LaunchedEffect(ended, recommendations) {
        val next = recommendations.firstOrNull()?.video?.id
        if (!ended || next == null || !preferences.loadAutoPlayNext()) return@LaunchedEffect
        for (left in preferences.loadAutoPlayNextDelay() downTo 1) {
            countdown = left
            delay(1000)
        }
        countdown = null
        onOpenVideo(next)
    }

    Column(modifier = modifier.fillMaxSize().background(if (isFullscreen) Color.Black else MaterialTheme.colorScheme.background)) {
        Box(
            modifier = (if (isFullscreen) Modifier.fillMaxSize() else Modifier.fillMaxWidth().aspectRatio(16f / 9f)).background(Color.Black),
            contentAlignment = Alignment.Center
        ) {
            when {
                error != null -> Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("Ошибка: $error", color = Color.White)
                    TextButton(onClick = { PlayerState.close() }) { Text("Закрыть") }
                }
                player == null -> CircularProgressIndicator()
                else -> AndroidView(
                    factory = { ctx ->
                        GesturePlayerView(ctx, preferences).apply {
                            setFullscreenButtonClickListener {
                                if (PlayerState.playerMode == PlayerMode.FULLSCREEN) PlayerState.expandPlayer() else PlayerState.enterFullscreen()
                            }
                        }
                    },
                    update = { view ->
                        view.player = player
                        view.subtitleView?.apply {
                            setStyle(
                                CaptionStyleCompat(
                                    subtitleColor(preferences.getSubtitleTextColor(), 100).toArgb(),
                                    subtitleColor(preferences.getSubtitleBackgroundColor(), preferences.getSubtitleBackgroundOpacity()).toArgb(),
                                    Color.Transparent.toArgb(), CaptionStyleCompat.EDGE_TYPE_NONE, Color.Black.toArgb(), null
                                )
                            )
                            setFixedTextSize(TypedValue.COMPLEX_UNIT_SP, preferences.getSubtitleFontSize().toFloat())
                        }
                    },
                    modifier = Modifier.fillMaxSize()
                )
            }
            if (!isFullscreen) {
                IconButton(
                    onClick = { onMinimizeWithMeta(videoId, options?.title, PlayerState.currentThumbnailUrl) },
                    modifier = Modifier.align(Alignment.TopStart)
                ) { Icon(Icons.Filled.KeyboardArrowDown, contentDescription = "Свернуть", tint = Color.White) }
            }
        }
        if (isFullscreen) return@Column
        val info = options ?: return@Column
        LazyColumn(modifier = Modifier.fillMaxSize()) {
            item {
                VideoDetails(videoId, info, api, segments, player, onChannelClick)
                if (subtitlesEnabled && !info.captions.isNullOrEmpty()) {
                    LazyRow(modifier = Modifier.padding(horizontal = 12.dp)) {
                        item {
                            FilterChip(selected = selectedSubtitleId == null, onClick = {
                                preferences.setSelectedSubtitleId(null)
                                player?.let { selectSubtitles(it, null) }
                            }, label = { Text("Без субтитров") }, modifier = Modifier.padding(4.dp))
                        }
                        items(info.captions.orEmpty()) { caption ->
                            FilterChip(selected = selectedSubtitleId == caption.subId, onClick = {
                                preferences.setSelectedSubtitleId(caption.subId)
                                player?.let { selectSubtitles(it, caption.subId.toString()) }
                            }, label = { Text(caption.langTitle) }, modifier = Modifier.padding(4.dp))
                        }
                    }
                }
                countdown?.let { Text("Следующее видео через $it сек", modifier = Modifier.padding(16.dp), color = MaterialTheme.colorScheme.primary) }
            }
            item { Comments(videoId) }
            if (recommendations.isNotEmpty()) {
                item { Text("Рекомендации", style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(16.dp)) }
                items(recommendations, key = { it.video.id }) { rec -> VideoCard(video = rec.video, onClick = { onOpenVideo(rec.video.id) }) }
            }
        }
    }
}

/**
 * The player's view with its gestures: a double tap on the left or right half seeks back or forward by
 * the seek interval; with the swipe gestures setting on, a vertical swipe at the left edge changes the
 * volume and at the right edge the speed. It sees each touch before its controls do and passes it on.
 */
private class GesturePlayerView(context: Context, private val preferences: AppPreferences) : PlayerView(context) {
    private val detector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDoubleTap(e: MotionEvent): Boolean {
            val current = player ?: return false
            if (e.x < width / 2f) current.seekBack() else current.seekForward()
            return true
        }

        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            val current = player ?: return false
            val startX = e1?.x ?: return false
            if (!preferences.swipeGesturesEnabled.value || abs(distanceY) < abs(distanceX)) return false
            val step = distanceY / height
            when {
                startX < width / 3f -> current.volume = (current.volume + step).coerceIn(0f, 1f)
                startX > width * 2 / 3f -> current.setPlaybackSpeed((current.playbackParameters.speed + 2 * step).coerceIn(0.25f, 2f))
                else -> return false
            }
            return true
        }
    })

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        detector.onTouchEvent(event)
        return super.dispatchTouchEvent(event)
    }
}

/**
 * Tells the site what the player does for as long as it lives, in every mode: the start, play, pause
 * and end events, and the position every 10 seconds of playing and at each pause (PlayerState pauses
 * the player before it releases it, so closing saves where it stopped).
 */
private class PlaybackReporter(private val api: RutubeApiService, private val videoId: String, private val player: Player) : Player.Listener {
    private val scope = MainScope()
    private var ticker: Job? = null
    private var startedSent = false

    private fun send(event: String) {
        val position = player.currentPosition
        val duration = player.duration.coerceAtLeast(0)
        scope.launch { api.sendPlayerEvent(videoId, event, position, duration) }
    }

    private fun savePosition() {
        val seconds = (player.currentPosition / 1000).toInt()
        scope.launch { api.saveWatchPosition(videoId, seconds) }
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        send(if (isPlaying) "play" else "pause")
        ticker?.cancel()
        if (isPlaying) ticker = scope.launch { while (true) { delay(10_000); savePosition() } } else savePosition()
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        if (playbackState == Player.STATE_READY && !startedSent) {
            startedSent = true
            send("start")
        }
        if (playbackState == Player.STATE_ENDED) send("end")
    }
}

/** Builds the player for the video with the player settings: speed, auto play, quality, seek step, subtitles. */
private fun buildPlayer(context: Context, preferences: AppPreferences, options: VideoPlayResponse, startPositionMs: Long): ExoPlayer {
    val seekMs = preferences.loadSeekInterval() * 1000L
    val captions = if (preferences.loadSubtitlesEnabled()) options.captions.orEmpty() else emptyList()
    val player = ExoPlayer.Builder(context).setSeekBackIncrementMs(seekMs).setSeekForwardIncrementMs(seekMs).build()
    val item = MediaItem.Builder()
        .setUri(options.video_balancer?.m3u8)
        .setSubtitleConfigurations(captions.map { caption ->
            MediaItem.SubtitleConfiguration.Builder(caption.file.toUri())
                .setMimeType(MimeTypes.TEXT_VTT).setLanguage(caption.code).setLabel(caption.langTitle).setId(caption.subId.toString())
                .build()
        })
        .build()
    player.setMediaItem(item, startPositionMs)
    player.playbackParameters = PlaybackParameters(preferences.loadPlaybackSpeed())
    preferences.loadDefaultQuality().removeSuffix("p").toIntOrNull()?.let { height ->
        player.trackSelectionParameters = player.trackSelectionParameters.buildUpon().setMaxVideoSize(Int.MAX_VALUE, height).build()
    }
    selectSubtitles(player, if (captions.isEmpty()) null else preferences.loadSelectedSubtitleId()?.toString())
    player.playWhenReady = preferences.loadAutoPlay()
    player.prepare()
    Log.d(TAG, "Player prepared for ${options.title} at ${startPositionMs}ms")
    return player
}

private fun selectSubtitles(player: Player, trackId: String?) {
    player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
        .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, trackId == null)
        .build()
    if (trackId == null) return
    val group = player.currentTracks.groups.firstOrNull { it.type == C.TRACK_TYPE_TEXT && it.getTrackFormat(0).id?.endsWith(trackId) == true }
        ?: return
    player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
        .setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, 0))
        .build()
}

/** Where playback jumps to when the position is inside a SponsorBlock segment, else null. */
internal fun sponsorSkipTarget(positionSeconds: Float, segments: List<SponsorBlockSegment>): Float? =
    segments.firstOrNull { it.type == "skip" && positionSeconds >= it.start && positionSeconds < it.end }?.end

/**
 * The user's reaction after a tap on like or dislike: the same reaction again takes it back.
 * Returns the reaction to send ("like", "dislike" or null for none).
 */
internal fun nextReaction(current: String?, tapped: String): String? = if (current == tapped) null else tapped

@Composable
private fun VideoDetails(
    videoId: String,
    info: VideoPlayResponse,
    api: RutubeApiService,
    segments: List<SponsorBlockSegment>,
    player: Player?,
    onChannelClick: (Long) -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val reactions = remember { ReactionsRepository(context) }
    val subscriptions = remember { SubscriptionsRepository(context) }
    val downloads = remember { VideoDownloadManager.getInstance(context) }
    var votes by remember(videoId) { mutableStateOf<VideoVotes?>(null) }
    var reaction by remember(videoId) { mutableStateOf(reactions.getReaction(videoId)) }
    val author = info.author
    val synced by viewModel<SubscriptionsViewModel>().subscriptionsState.collectAsState()
    var subscribed by remember(author?.id, synced) { mutableStateOf(author?.let { subscriptions.isSubscribed(it.id) } ?: false) }
    var downloadState by remember(videoId) { mutableStateOf<String?>(null) }
    var showQualityDialog by remember { mutableStateOf(false) }
    var message by remember(videoId) { mutableStateOf<String?>(null) }
    var markStart by remember(videoId) { mutableFloatStateOf(-1f) }
    val sponsorBlockEnabled by AppPreferences.getInstance(context).sponsorBlockEnabled.collectAsState()

    LaunchedEffect(videoId) {
        api.getVideoVotes(videoId).onSuccess { votes = it }
        downloadState = when {
            downloads.isVideoDownloaded(videoId) -> "Загружено"
            downloads.isVideoDownloading(videoId) -> "Загружается"
            else -> null
        }
    }

    fun react(tapped: String) = scope.launch {
        val next = nextReaction(reaction, tapped)
        val result = when (next) {
            "like" -> api.likeVideo(videoId)
            "dislike" -> api.dislikeVideo(videoId)
            else -> api.removeReaction(videoId)
        }
        result.onSuccess {
            reaction = next
            reactions.saveReaction(videoId, next)
            api.getVideoVotes(videoId).onSuccess { votes = it }
        }.onFailure { message = "Не удалось сохранить реакцию: ${it.message}" }
    }

    Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
        Text(info.title ?: "", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        author?.let { channel ->
            Row(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Row(modifier = Modifier.weight(1f).clickable { onChannelClick(channel.id) }, verticalAlignment = Alignment.CenterVertically) {
                    AsyncImage(channel.avatar_url, null, Modifier.size(36.dp).clip(CircleShape).background(MaterialTheme.colorScheme.surfaceVariant))
                    Spacer(Modifier.width(8.dp))
                    Text(channel.name, style = MaterialTheme.typography.titleSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                val toggle: () -> Unit = {
                    scope.launch {
                        val result = if (subscribed) api.unsubscribeFromChannel(channel.id) else api.subscribeToChannel(channel.id, videoId)
                        result.onSuccess {
                            subscribed = !subscribed
                            subscriptions.saveSubscription(channel.id, subscribed)
                        }
                    }
                }
                if (subscribed) OutlinedButton(onClick = toggle) { Text("Вы подписаны") } else Button(onClick = toggle) { Text("Подписаться") }
            }
        }
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            item {
                AssistChip(onClick = { react("like") }, label = { Text("${votes?.positive ?: 0}") }, leadingIcon = {
                    Icon(if (reaction == "like") Icons.Filled.ThumbUp else Icons.Outlined.ThumbUp, contentDescription = "Нравится")
                })
            }
            item {
                AssistChip(onClick = { react("dislike") }, label = { Text("${votes?.negative ?: 0}") }, leadingIcon = {
                    Icon(if (reaction == "dislike") Icons.Filled.ThumbDown else Icons.Outlined.ThumbDown, contentDescription = "Не нравится")
                })
            }
            item {
                AssistChip(
                    onClick = { if (downloadState == null) showQualityDialog = true },
                    label = { Text(downloadState ?: "Скачать") },
                    leadingIcon = { Icon(Icons.Filled.Download, contentDescription = null) }
                )
            }
            item {
                AssistChip(onClick = {
                    scope.launch {
                        Yandex300Service(context).getSharingUrl("https://rutube.ru/video/$videoId/")
                            .onSuccess { response ->
                                val url = response.sharingUrl
                                if (url == null) message = "Пересказ недоступен" else {
                                    context.startActivity(Intent(Intent.ACTION_VIEW, url.toUri()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                                }
                            }
                            .onFailure { message = it.message }
                    }
                }, label = { Text("Пересказ") }, leadingIcon = { Icon(Icons.Filled.Summarize, contentDescription = null) })
            }
        }
        if (sponsorBlockEnabled) {
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(top = 8.dp)) {
                SponsorBlockMarkButton(videoId = videoId, isFullscreen = false)
                if (markStart < 0) {
                    TextButton(onClick = { markStart = (player?.currentPosition ?: 0) / 1000f }) { Text("Начало рекламы") }
                } else {
                    TextButton(onClick = {
                        val start = markStart
                        val end = (player?.currentPosition ?: 0) / 1000f
                        markStart = -1f
                        scope.launch {
                            val saved = api.getSponsorBlockVideoInfo(videoId).mapCatching { video ->
                                api.saveSponsorBlockSegment(videoId, start, end, video.title, video.url).getOrThrow()
                            }
                            message = if (saved.isSuccess) "Сегмент сохранён" else "Не удалось сохранить сегмент"
                        }
                    }) { Text("Конец рекламы") }
                }
            }
            if (segments.isNotEmpty()) Text("Сегментов для пропуска: ${segments.size}", style = MaterialTheme.typography.bodySmall)
        }
        message?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(top = 8.dp)) }
        info.description?.takeIf { it.isNotBlank() }?.let {
            Text(it, style = MaterialTheme.typography.bodyMedium, maxLines = 4, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 8.dp))
        }
        HorizontalDivider(modifier = Modifier.padding(top = 8.dp))
    }

    if (showQualityDialog) {
        AlertDialog(
            onDismissRequest = { showQualityDialog = false },
            title = { Text("Качество загрузки") },
            text = {
                Column {
                    VideoQuality.entries.forEach { quality ->
                        Text(quality.label, modifier = Modifier.fillMaxWidth().clickable {
                            showQualityDialog = false
                            scope.launch {
                                runCatching {
                                    downloads.startDownload(
                                        videoId, info.title ?: videoId, author?.name ?: "", PlayerState.currentThumbnailUrl,
                                        info.duration.toLong(), info.video_balancer?.m3u8 ?: "", quality
                                    )
                                }.onSuccess { downloadState = "Загружается" }.onFailure { message = it.message }
                            }
                        }.padding(vertical = 12.dp))
                    }
                }
            },
            confirmButton = { TextButton(onClick = { showQualityDialog = false }) { Text("Отмена") } }
        )
    }
}

@Composable
private fun Comments(videoId: String) {
    val viewModel: CommentsViewModel = viewModel(key = "comments_$videoId")
    val state by viewModel.commentsState.collectAsState()
    var page by remember(videoId) { mutableIntStateOf(1) }
    LaunchedEffect(videoId, page) { viewModel.loadComments(videoId, page) }
    Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
        when (val s = state) {
            is CommentsViewModel.CommentsState.Success -> {
                Text("Комментарии (${s.totalCount})", style = MaterialTheme.typography.titleMedium)
                s.comments.forEach { comment ->
                    Column(modifier = Modifier.padding(vertical = 6.dp)) {
                        Text(comment.user.name, style = MaterialTheme.typography.labelLarge)
                        Text(comment.text, style = MaterialTheme.typography.bodyMedium)
                        Text("Нравится: ${comment.likesNumber}", style = MaterialTheme.typography.bodySmall)
                    }
                }
                Row {
                    if (page > 1) TextButton(onClick = { page-- }) { Text("Назад") }
                    if (s.hasNext) TextButton(onClick = { page++ }) { Text("Ещё комментарии") }
                }
            }
            is CommentsViewModel.CommentsState.Error -> Text(s.message, color = MaterialTheme.colorScheme.error)
            else -> Text("Комментарии загружаются…", style = MaterialTheme.typography.bodySmall)
        }
    }
}
