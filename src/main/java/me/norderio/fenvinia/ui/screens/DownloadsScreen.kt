/*
 * Shows downloads in three tabs (all, active, completed), each fed by its own flow from
 * DownloadsViewModel, and renders each entry as a card whose buttons depend on its status string.
 * The selected tab index picks one list, and that list drives the bulk-clear buttons, the empty
 * message and the lazy list. Thumbnails come from a remembered cache whose flow is filtered to
 * non-null bitmaps before rows get them. A row without a bitmap falls back to loading its
 * thumbnail URL, and then to a blank box. Completed files can be handed to an outside player
 * through a FileProvider content URI and a system chooser.
 */
package me.norderio.fenvinia.ui.screens

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.OpenInNew
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import java.io.File
import me.norderio.fenvinia.data.download.DownloadEntity
import me.norderio.fenvinia.data.download.DownloadStatus
import me.norderio.fenvinia.data.download.VideoQuality
import me.norderio.fenvinia.data.preferences.AppPreferences
import me.norderio.fenvinia.ui.viewmodel.DownloadsViewModel

/**
 * The Загрузки tab: all, active and completed downloads, each row with the actions its status
 * allows. A completed video plays in the app (onVideoClick gets its file) or in an external player
 * when that setting is on.
 */
@Composable
fun DownloadsScreen(
    modifier: Modifier = Modifier,
    onVideoClick: (String) -> Unit
) {
    // The context is needed for the preferences singleton, the row content and opening files in an
    // outside player.
    val context = LocalContext.current
    // viewModel() scopes the model to the nearest ViewModelStoreOwner, so its flows and pending
    // work outlive recompositions and configuration changes while that owner lives.
    val viewModel: DownloadsViewModel = viewModel()
    val allDownloads = viewModel.allDownloads.collectAsState()
    val activeDownloads = viewModel.activeDownloads.collectAsState()
    val completedDownloads = viewModel.completedDownloads.collectAsState()
    // Collected as state so that changing the external-player setting reaches the row content on
    // the next recomposition, without reopening the screen.
    val useExternalPlayer = AppPreferences.getInstance(context).useExternalPlayer.collectAsState()
    // Remembered so the cache and the bitmaps it has gathered survive recompositions; a new cache
    // is built when the screen re-enters composition.
    val thumbnailCache = remember { ThumbnailCache() }
    val cached = thumbnailCache.thumbnails.collectAsState()
    // Recomputed only when the cached map changes. Null entries are dropped and the rest
    // unwrapped, so {a→bitmap, b→null} becomes {a→bitmap}. The !! cannot throw because nulls are
    // filtered out just before it.
    val thumbnails = remember { derivedStateOf { cached.value.filterValues { it != null }.mapValues { it.value!! } } }
    // 0 means all, 1 active and 2 completed. It is kept with plain remember, so it resets to 0
    // when the screen is recreated.
    val selectedTab = remember { mutableIntStateOf(0) }
    // The order of these labels must match the index mapping used in the when below.
    val tabs = listOf("Все", "Активные", "Завершённые")

    Column(modifier = modifier.fillMaxSize()) {
        PrimaryTabRow(selectedTabIndex = selectedTab.intValue) {
            DownloadTabs(tabs, selectedTab, allDownloads, activeDownloads, completedDownloads)()
        }
        // Any index other than 0 or 1 shows the completed list.
        val items = when (selectedTab.intValue) {
            0 -> allDownloads.value
            1 -> activeDownloads.value
            else -> completedDownloads.value
        }
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            // The clear-completed button appears only on the completed tab and only when that tab
            // has entries.
            if (selectedTab.intValue == 2 && items.isNotEmpty()) {
                TextButton(onClick = { viewModel.clearCompleted() }) { Text("Очистить завершённые") }
            }
            // The remove-failed button appears only on the all tab. Status is stored as the enum's
            // name, so a failed entry is detected by string comparison with FAILED.name.
            if (selectedTab.intValue == 0 && items.any { it.status == DownloadStatus.FAILED.name }) {
                TextButton(onClick = { viewModel.clearFailed() }) { Text("Убрать неудачные") }
            }
        }
        // Each tab shows the same empty message when its own list is empty.
        if (items.isEmpty()) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("Загрузок нет", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        } else {
            // The item content is built once per composition of this branch and is shared by every
            // row of the list.
            val content = DownloadsItemContent(items, thumbnailCache, useExternalPlayer, context, onVideoClick, viewModel, thumbnails)
            LazyColumn(modifier = Modifier.fillMaxSize()) {
                // Keying by download id keeps each row's state attached to its entry when entries
                // are reordered or removed; ids must be unique, because LazyColumn rejects
                // duplicate keys.
                items(items.size, key = { items[it].id }, contentType = ItemContentType({ "download" }, items)) { index ->
                    content(this, index)
                }
            }
        }
    }
}

/**
 * One download as a card with a fixed-size picture, text lines, an optional progress bar, and two
 * or three buttons chosen by status. Each callback is only invoked here; what it does is up to the
 * caller.
 */
@Composable
internal fun DownloadItem(
    download: DownloadEntity,
    thumbnail: Bitmap?,
    onPlay: () -> Unit,
    onOpen: () -> Unit,
    onDelete: () -> Unit,
    onRestart: () -> Unit,
    onStop: () -> Unit,
    onPause: () -> Unit,
    onResume: () -> Unit
) {
    Card(modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp)) {
        Row(modifier = Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // The fixed 112×63 dp box keeps every row the same shape whether or not a picture
            // exists, and its background shows while an image is loading.
            val pictureModifier = Modifier.width(112.dp).height(63.dp).background(MaterialTheme.colorScheme.surfaceVariant)
            // A ready bitmap wins over the URL, and the URL wins over the empty box.
            when {
                thumbnail != null -> Image(thumbnail.asImageBitmap(), null, pictureModifier, contentScale = ContentScale.Crop)
                download.thumbnailUrl != null -> AsyncImage(download.thumbnailUrl, null, pictureModifier, contentScale = ContentScale.Crop)
                else -> Box(pictureModifier)
            }
            Spacer(modifier = Modifier.width(8.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(download.title, style = MaterialTheme.typography.titleSmall, maxLines = 2, overflow = TextOverflow.Ellipsis)
                // Quality is stored as an enum name and shown by its label. If no entry matches,
                // the raw stored string is shown instead of nothing.
                val quality = VideoQuality.entries.find { it.name == download.quality }?.label ?: download.quality
                Text("${download.author} · $quality", style = MaterialTheme.typography.bodySmall, maxLines = 1)
                Text(statusText(download), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.primary)
                // Paused downloads keep their bar. Progress is a percentage, so 45 becomes 0.45.
                if (download.status == DownloadStatus.DOWNLOADING.name || download.status == DownloadStatus.PAUSED.name) {
                    LinearProgressIndicator(progress = { download.progress / 100f }, modifier = Modifier.fillMaxWidth().padding(top = 4.dp))
                }
            }
            Row {
                // Statuses are matched as enum-name strings. Any status not listed, such as FAILED
                // or a cancelled one, falls to the retry and delete buttons.
                when (download.status) {
                    DownloadStatus.COMPLETED.name -> {
                        ActionButton(Icons.Filled.PlayArrow, "Воспроизвести", onPlay)
                        ActionButton(Icons.Filled.OpenInNew, "Открыть во внешнем плеере", onOpen)
                        ActionButton(Icons.Filled.Delete, "Удалить", onDelete)
                    }
                    // A queued entry gets the same pause and cancel buttons as one that is
                    // downloading.
                    DownloadStatus.DOWNLOADING.name, DownloadStatus.QUEUED.name -> {
                        ActionButton(Icons.Filled.Pause, "Пауза", onPause)
                        ActionButton(Icons.Filled.Close, "Отменить", onStop)
                    }
                    DownloadStatus.PAUSED.name -> {
                        ActionButton(Icons.Filled.PlayArrow, "Продолжить", onResume)
                        ActionButton(Icons.Filled.Close, "Отменить", onStop)
                    }
                    else -> {
                        ActionButton(Icons.Filled.Refresh, "Повторить", onRestart)
                        ActionButton(Icons.Filled.Delete, "Удалить", onDelete)
                    }
                }
            }
        }
    }
}

@Composable
private fun ActionButton(icon: ImageVector, description: String, onClick: () -> Unit) {
    // The icon's contentDescription is the only label accessibility services get, because the
    // button draws no text.
    IconButton(onClick = onClick, modifier = Modifier.size(40.dp)) { Icon(icon, contentDescription = description) }
}

/**
 * Builds the status line from the status string; any status not listed reads as cancelled.
 */
private fun statusText(download: DownloadEntity): String = when (download.status) {
    DownloadStatus.QUEUED.name -> "В очереди"
    DownloadStatus.DOWNLOADING.name -> "Загрузка: ${download.progress}%"
    DownloadStatus.PAUSED.name -> "Пауза: ${download.progress}%"
    // The byte count is divided by 1024 with the remainder dropped, so 5 000 000 shows as 4882 КБ.
    DownloadStatus.COMPLETED.name -> "Загружено: ${download.fileSize / 1024} КБ"
    // When errorMessage is null, only the prefix is shown.
    DownloadStatus.FAILED.name -> "Ошибка: ${download.errorMessage ?: ""}"
    else -> "Отменено"
}

/** Opens the file in whatever video player the system offers. */
fun openInExternalPlayer(context: Context, filePath: String) {
    // The authority must equal the one the app's FileProvider is declared with, and the file must
    // lie inside that provider's configured paths; otherwise getUriForFile throws
    // IllegalArgumentException, which is not caught here.
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", File(filePath))
    val intent = Intent(Intent.ACTION_VIEW).apply {
        setDataAndType(uri, "video/*")
        // The read grant lets the chosen player open a content URI it has no permission for.
        // NEW_TASK is needed because the context passed in may not be an activity.
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
    }
    try {
        // The chooser is the activity actually started, so it needs NEW_TASK as well. Only
        // ActivityNotFoundException is caught.
        context.startActivity(Intent.createChooser(intent, "Открыть в плеере").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (e: ActivityNotFoundException) {
        // Shown when no installed app can handle a video view intent.
        Toast.makeText(context, "Нет приложения для воспроизведения видео", Toast.LENGTH_SHORT).show()
    }
}
