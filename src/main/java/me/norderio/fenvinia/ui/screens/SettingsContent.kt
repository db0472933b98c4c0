/*
 * Renders the player section of the settings screen as a vertical list of rows. Each row shows a
 * current value and either toggles a boolean or raises a dialog flag. Most values are read from
 * the injected SettingsUiState and written back through SettingsViewModel setters. The subtitle
 * and publish-date switches instead read flows from AppPreferences and write to it directly.
 * Reading uiState.value and the collected flows during composition is what makes the list redraw
 * when a setting changes.
 */
package me.norderio.fenvinia.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Block
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.ClosedCaption
import androidx.compose.material.icons.outlined.FastForward
import androidx.compose.material.icons.outlined.HighQuality
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material.icons.outlined.PlayCircle
import androidx.compose.material.icons.outlined.SkipNext
import androidx.compose.material.icons.outlined.Speed
import androidx.compose.material.icons.outlined.Timer
import androidx.compose.material.icons.outlined.TouchApp
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import me.norderio.fenvinia.data.preferences.AppPreferences
import me.norderio.fenvinia.ui.screens.settings.SettingsUiState
import me.norderio.fenvinia.ui.screens.settings.SettingsViewModel

/**
 * The five MutableState flags are shared with the caller. This class only ever writes true into
 * them and never sets them back to false, so they are how a row tap signals the caller.
 */
internal class SettingsContent(
        private val viewModel: SettingsViewModel,
        private val uiState: State<SettingsUiState>,
        private val showSpeedDialog: MutableState<Boolean>,
        private val showQualityDialog: MutableState<Boolean>,
        private val showAutoPlayDelayDialog: MutableState<Boolean>,
        private val showSeekIntervalDialog: MutableState<Boolean>,
        private val showSubtitlesBottomSheet: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
        ) {
            SectionHeader("Плеер", Icons.Outlined.PlayCircle)
            // The subtitle interpolates playbackSpeed with an x suffix, so a speed of 1.5 reads
            // 1.5x. Tapping only raises showSpeedDialog and does not change the speed itself.
            SettingItem(
                    icon = Icons.Outlined.Speed,
                    title = "Скорость воспроизведения",
                    subtitle = "${uiState.value.playbackSpeed}x",
                    onClick = {
                        showSpeedDialog.value = true
                    },
            )
            // Each pair of rows is separated by a divider padded 8 dp above and below. The same
            // modifier recurs through the list.
            HorizontalDivider(
                    modifier = Modifier.padding(vertical = 8.dp),
            )
            // Known quality strings map to their labels, with auto shown as Авто and 2160p marked
            // beta. Any other stored value, for example 1440p, also falls back to Авто rather than
            // being shown raw.
            SettingItem(
                    icon = Icons.Outlined.HighQuality,
                    title = "Качество по умолчанию",
                    subtitle =
                            when (uiState.value.defaultQuality) {
                                "auto" -> "Авто"
                                "144p" -> "144p"
                                "240p" -> "240p"
                                "360p" -> "360p"
                                "480p" -> "480p"
                                "720p" -> "720p"
                                "1080p" -> "1080p"
                                "2160p" -> "2160p beta"
                                else -> "Авто"
                            },
                    onClick = {
                        showQualityDialog.value = true
                    },
            )
            HorizontalDivider(
                    modifier = Modifier.padding(vertical = 8.dp)
            )
            // remember keyed on viewModel keeps one lambda instance across recompositions, so the
            // switch does not get a new callback each time uiState changes. A different viewModel
            // produces a fresh lambda bound to it. The switch position follows uiState.autoPlay,
            // not the tap itself.
            SettingSwitchItem(
                    icon = Icons.Outlined.PlayArrow,
                    title = "Автовоспроизведение",
                    subtitle = "Автоматически воспроизводить при открытии",
                    checked = uiState.value.autoPlay,
                    onCheckedChange =
                            remember(viewModel) {
                                { value  ->
                                    viewModel.setAutoPlay(value)
                                }
                            },
            )
            HorizontalDivider(
                    modifier = Modifier.padding(vertical = 8.dp)
            )
            // Same remembered-callback pattern as autoplay, writing through setAutoPlayNext. The
            // switch position follows uiState.autoPlayNext.
            SettingSwitchItem(
                    icon = Icons.Outlined.SkipNext,
                    title = "Автовоспроизведение следующего",
                    subtitle = "Воспроизводить следующее видео после окончания",
                    checked = uiState.value.autoPlayNext,
                    onCheckedChange =
                            remember(viewModel) {
                                { value  ->
                                    viewModel.setAutoPlayNext(value)
                                }
                            },
            )
            HorizontalDivider(
                    modifier = Modifier.padding(vertical = 8.dp)
            )
            // Shows autoPlayNextDelay with a seconds suffix, so 5 reads 5 сек. Tapping only raises
            // showAutoPlayDelayDialog.
            SettingItem(
                    icon = Icons.Outlined.Timer,
                    title = "Задержка автовоспроизведения",
                    subtitle = "${uiState.value.autoPlayNextDelay} сек",
                    onClick = {
                        showAutoPlayDelayDialog.value = true
                    },
            )
            HorizontalDivider(
                    modifier = Modifier.padding(vertical = 8.dp)
            )
            // Shows seekInterval with seconds and a double-tap note, so 10 reads 10 сек (двойной
            // тап). Tapping only raises showSeekIntervalDialog.
            SettingItem(
                    icon = Icons.Outlined.FastForward,
                    title = "Интервал перемотки",
                    subtitle = "${uiState.value.seekInterval} сек (двойной тап)",
                    onClick = {
                        showSeekIntervalDialog.value = true
                    },
            )
            HorizontalDivider(
                    modifier = Modifier.padding(vertical = 8.dp)
            )
            // Writes through setSwipeGesturesEnabled using the same remembered-callback pattern as
            // the other view-model switches.
            SettingSwitchItem(
                    icon = Icons.Outlined.TouchApp,
                    title = "Жесты управления",
                    subtitle = "Свайп по краям для громкости и скорости",
                    checked = uiState.value.swipeGesturesEnabled,
                    onCheckedChange =
                            remember(viewModel) {
                                { value  ->
                                    viewModel.setSwipeGesturesEnabled(value)
                                }
                            },
            )
            HorizontalDivider(
                    modifier = Modifier.padding(vertical = 8.dp)
            )
            // Both the subtitle text and the switch position read sponsorBlockEnabled. Turning it
            // off swaps the description for Отключено in the same recomposition.
            SettingSwitchItem(
                    icon = Icons.Outlined.Block,
                    title = "SponsorBlock",
                    subtitle =
                            if (uiState.value.sponsorBlockEnabled) "Автоматический пропуск рекламы и разметка" else "Отключено",
                    checked = uiState.value.sponsorBlockEnabled,
                    onCheckedChange =
                            remember(viewModel) {
                                { value  ->
                                    viewModel.setSponsorBlockEnabled(value)
                                }
                            },
            )
            HorizontalDivider(
                    modifier = Modifier.padding(vertical = 8.dp)
            )
            // Subtitle settings
            val context = LocalContext.current
            // remember with no key fetches the AppPreferences instance once for the lifetime of
            // this composition. A later change of LocalContext does not fetch it again.
            val preferences =
                    remember {
                        AppPreferences.getInstance(context)
                    }
            // collectAsState without an initial value requires subtitlesEnabled to be a StateFlow,
            // whose current value seeds the state. Each later emission recomposes the rows that
            // read it.
            val subtitlesEnabledState =
                    preferences.subtitlesEnabled
                            .collectAsState()

            // Unlike the switches above, this one bypasses SettingsViewModel and writes straight
            // to preferences. Its callback is therefore remembered on preferences rather than on
            // viewModel.
            SettingSwitchItem(
                    icon = Icons.Outlined.ClosedCaption,
                    title = "Субтитры",
                    subtitle =
                            if (isSubtitlesEnabled(subtitlesEnabledState)) {
                                "Показывать субтитры при просмотре"
                            } else {
                                "Отключены"
                            },
                    checked = isSubtitlesEnabled(subtitlesEnabledState),
                    onCheckedChange =
                            remember(preferences) {
                                { value  ->
                                    preferences.setSubtitlesEnabled(value)
                                }
                            },
            )
            // The display-settings row and its leading divider exist only while subtitles are on.
            // Turning the switch off removes them, and showSubtitlesBottomSheet can then no longer
            // be raised from this screen.
            if (isSubtitlesEnabled(subtitlesEnabledState)) {
                HorizontalDivider(
                        modifier = Modifier.padding(vertical = 8.dp)
                )
                SettingItem(
                        icon = Icons.Outlined.Tune,
                        title = "Настройки отображения",
                        subtitle = "Размер, цвет и стиль субтитров",
                        onClick = {
                            showSubtitlesBottomSheet.value = true
                        },
                )
            }
            // This divider sits outside the condition. It separates the subtitle block from the
            // publish-date row whether or not the display-settings row is shown.
            HorizontalDivider(
                    modifier = Modifier.padding(vertical = 8.dp)
            )
            // Show publish date setting
            val showPublishDateState =
                    preferences.showPublishDate
                            .collectAsState()
            // Reads and writes showPublishDate on preferences directly, as the subtitle switch
            // does, with no view model involved.
            SettingSwitchItem(
                    icon = Icons.Outlined.CalendarMonth,
                    title = "Дата публикации",
                    subtitle = "Показывать дату публикации видео",
                    checked = isShowPublishDate(showPublishDateState),
                    onCheckedChange =
                            remember(preferences) {
                                { value  ->
                                    preferences.setShowPublishDate(value)
                                }
                            },
            )
        }
    }

    /**
     * Returning state.value reads the State during composition, which subscribes the calling
     * composable to its changes. It is called three times per pass: for the subtitle text, the
     * switch position and the conditional row.
     */
    private fun isSubtitlesEnabled(state: State<Boolean>) = state.value

    /**
     * Performs the same read as isSubtitlesEnabled, here for the publish-date flag, so a new
     * emission recomposes that switch.
     */
    private fun isShowPublishDate(state: State<Boolean>) = state.value
}
