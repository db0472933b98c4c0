/*
 * Shows a subtitle settings screen in which each change is written to AppPreferences at once and
 * also kept in local Compose state that drives the on-screen labels and the preview card. The main
 * composable reads the stored values once into remembered state, then lets the user change them
 * through a toggle, a slider, two list dialogs and a reset button. Each dialog is opened by a
 * boolean flag, and picking an item saves the value and clears that flag, which closes the dialog.
 * getColorName and ColorPickerDialog use the same eight hex codes, so the colour names in the rows
 * match the names in the picker.
 */
package me.norderio.fenvinia.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.FormatSize
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import me.norderio.fenvinia.data.preferences.AppPreferences

/**
 * Builds the screen and owns all its state. Every edit path follows the same order: set the local
 * state first, then call the matching preferences setter. The open dialog and its visible row then
 * reflect the new value in the same recomposition, without waiting for storage to be read again.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SubtitlesSettingsScreen(
    onBack: () -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // Wrapped in remember so getInstance runs once per composition of this screen and is not
    // called again on every recomposition.
    val preferences = remember { AppPreferences.getInstance(context) }
    
    // The on/off switch is the only setting read from a flow, so its checked state follows
    // whatever that flow emits, including the result of setSubtitlesEnabled below.
    val subtitlesEnabled by preferences.subtitlesEnabled.collectAsState()
    
    // These four values are read from preferences only on the first composition. Later changes in
    // storage that were not made on this screen do not update them.
    val savedFontSize by remember { mutableStateOf(preferences.getSubtitleFontSize()) }
    val savedBgColor by remember { mutableStateOf(preferences.getSubtitleBackgroundColor()) }
    val savedTextColor by remember { mutableStateOf(preferences.getSubtitleTextColor()) }
    val savedBgOpacity by remember { mutableStateOf(preferences.getSubtitleBackgroundOpacity()) }
    
    // Each MutableState object is kept as a value so that it can be passed whole to the preview
    // card, while the delegated var beside it is used for reads and writes in this function. Both
    // refer to the same state, so an edit here also reaches the preview.
    val fontSizeState = remember { mutableStateOf(savedFontSize) }
    var fontSize by fontSizeState
    val bgColorState = remember { mutableStateOf(savedBgColor) }
    var bgColor by bgColorState
    val textColorState = remember { mutableStateOf(savedTextColor) }
    var textColor by textColorState
    val bgOpacityState = remember { mutableStateOf(savedBgOpacity) }
    var bgOpacity by bgOpacityState
    
    var showFontSizeDialog by remember { mutableStateOf(false) }
    var showTextColorDialog by remember { mutableStateOf(false) }
    var showBgColorDialog by remember { mutableStateOf(false) }
    
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Настройки субтитров") },
                navigationIcon = { SubtitlesBackButtonLambda(onBack)() }
            )
        }
    ) { innerPadding ->
        Column(
            modifier = modifier
                .fillMaxSize()
                .padding(innerPadding)
                .verticalScroll(rememberScrollState())
        ) {
            // Receives the state holders themselves, not their current values, so the card reads
            // the latest font size, colours and opacity.
            SubtitlesPreviewCardContent(bgColorState, bgOpacityState, fontSizeState, textColorState)
            // Основная настройка
            PreferenceSection(
                title = "",
                icon = null
            ) {
                // The toggle saves straight to preferences and keeps no local copy. Its checked
                // value comes back only through the subtitlesEnabled flow.
                TogglePreferenceItem(
                    title = "Субтитры",
                    description = "Отображать субтитры в плеере",
                    checked = subtitlesEnabled,
                    onCheckedChange = { checked ->
                        preferences.setSubtitlesEnabled(checked)
                    }
                )
            }
            HorizontalDivider(modifier = Modifier.padding(horizontal = 16.dp))
            
            // Настройки шрифта
            PreferenceSection(
                title = "Шрифт",
                icon = Icons.Default.FormatSize
            ) {
                // Opens FontSizeDialog by setting its flag. The description shows the current
                // size, for example "18 sp".
                ClickablePreferenceItem(
                    title = "Размер шрифта",
                    description = "$fontSize sp",
                    onClick = { showFontSizeDialog = true }
                )
                
                // Shows the colour name for a known hex code, or the raw hex string for any other
                // code.
                ClickablePreferenceItem(
                    title = "Цвет текста",
                    description = getColorName(textColor),
                    onClick = { showTextColorDialog = true }
                )
            }
            
            HorizontalDivider(modifier = Modifier.padding(horizontal = 16.dp))
            
            // Настройки фона
            PreferenceSection(
                title = "Фон",
                icon = Icons.Default.Palette
            ) {
                ClickablePreferenceItem(
                    title = "Цвет фона",
                    description = getColorName(bgColor),
                    onClick = { showBgColorDialog = true }
                )
                
                // Opacity is kept as a whole percentage from 0 to 100. The slider's float is cut
                // down with toInt, so 79.9 becomes 79. It is saved on every change, not only when
                // the drag ends.
                SliderPreferenceItem(
                    title = "Прозрачность фона",
                    description = "$bgOpacity%",
                    value = bgOpacity.toFloat(),
                    valueRange = 0f..100f,
                    onValueChange = { value ->
                        bgOpacity = value.toInt()
                        preferences.setSubtitleBackgroundOpacity(bgOpacity)
                    }
                )
            }
            // Resets all four values to 16 sp, white text, black background and 80% opacity. It
            // updates the local state first so the preview and labels change at once, then saves
            // each value. The on/off switch is not changed.
            OutlinedButton(
                onClick = {
                    fontSize = 16
                    textColor = "#FFFFFF"
                    bgColor = "#000000"
                    bgOpacity = 80
                    preferences.setSubtitleFontSize(fontSize)
                    preferences.setSubtitleTextColor(textColor)
                    preferences.setSubtitleBackgroundColor(bgColor)
                    preferences.setSubtitleBackgroundOpacity(bgOpacity)
                },
                modifier = Modifier.fillMaxWidth().padding(16.dp)
            ) {
                ResetSubtitlesButtonContent()
            }
        }
    }
    
    // Диалог выбора размера шрифта
    if (showFontSizeDialog) {
        // The dialogs sit outside the Scaffold and are shown only while their flag is true.
        // Choosing an item saves it and clears the flag in the same step.
        FontSizeDialog(
            currentSize = fontSize,
            onSizeSelected = { size ->
                fontSize = size
                preferences.setSubtitleFontSize(size)
                showFontSizeDialog = false
            },
            onDismiss = { showFontSizeDialog = false }
        )
    }
    
    // Диалог выбора цвета текста
    if (showTextColorDialog) {
        ColorPickerDialog(
            title = "Цвет текста",
            currentColor = textColor,
            onColorSelected = { color ->
                textColor = color
                preferences.setSubtitleTextColor(color)
                showTextColorDialog = false
            },
            onDismiss = { showTextColorDialog = false }
        )
    }
    
    // Диалог выбора цвета фона
    if (showBgColorDialog) {
        ColorPickerDialog(
            title = "Цвет фона",
            currentColor = bgColor,
            onColorSelected = { color ->
                bgColor = color
                preferences.setSubtitleBackgroundColor(color)
                showBgColorDialog = false
            },
            onDismiss = { showBgColorDialog = false }
        )
    }
}

/**
 * Lists fixed font sizes to pick from. Tapping a row reports that size through onSizeSelected. The
 * only button is "Cancel", which only calls onDismiss, so nothing is confirmed separately.
 */
@Composable
private fun FontSizeDialog(
    currentSize: Int,
    onSizeSelected: (Int) -> Unit,
    onDismiss: () -> Unit
) {
    // If the current size is not in this list, for example 15, no row shows the check mark.
    val sizes = listOf(12, 14, 16, 18, 20, 22, 24, 28, 32)
    
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) {
                Text("Отмена")
            }
        },
        title = {
            Text("Размер шрифта")
        },
        text = {
            Column {
                sizes.forEach { size ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { onSizeSelected(size) }
                            .padding(vertical = 12.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Each label is drawn at its own size, so the row for 32 sp shows what 32
                        // sp looks like.
                        Text("$size sp", fontSize = size.sp)
                        // A plain integer comparison marks the selected size.
                        if (size == currentSize) {
                            Icon(
                                imageVector = Icons.Default.Check,
                                contentDescription = "Выбрано",
                                tint = MaterialTheme.colorScheme.primary
                            )
                        }
                    }
                }
            }
        }
    )
}

/**
 * Shows the eight preset colours, each with a swatch and a name. Tapping a row reports its hex
 * string through onColorSelected. The cancel button only dismisses. The list can scroll in case
 * the dialog is shorter than all eight rows.
 */
@Composable
private fun ColorPickerDialog(
    title: String,
    currentColor: String,
    onColorSelected: (String) -> Unit,
    onDismiss: () -> Unit
) {
    // These pairs give both the value that is saved and the name that is shown. They must match
    // the cases in getColorName, or the screen would show a different label than the picker.
    val colors = listOf(
        "#FFFFFF" to "Белый",
        "#000000" to "Чёрный",
        "#FFFF00" to "Жёлтый",
        "#00FF00" to "Зелёный",
        "#00FFFF" to "Голубой",
        "#FF00FF" to "Розовый",
        "#FF0000" to "Красный",
        "#FFA500" to "Оранжевый"
    )
    
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) {
                Text("Отмена")
            }
        },
        title = {
            Text(title)
        },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState())
            ) {
                colors.forEach { (colorValue, name) ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { onColorSelected(colorValue) }
                            .padding(vertical = 12.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Box(
                                modifier = Modifier
                                    .size(32.dp)
                                    .background(
                                        color = androidx.compose.ui.graphics.Color(
                                            android.graphics.Color.parseColor(colorValue)
                                        ),
                                        shape = MaterialTheme.shapes.small
                                    )
                            )
                            Text(name)
                        }
                        // The comparison ignores case, so a stored "#ffffff" still puts the check
                        // mark on the white row.
                        if (colorValue.equals(currentColor, ignoreCase = true)) {
                            Icon(
                                imageVector = Icons.Default.Check,
                                contentDescription = "Выбрано",
                                tint = MaterialTheme.colorScheme.primary
                            )
                        }
                    }
                }
            }
        }
    )
}

/**
 * Turns a stored hex code into its display name. The input is upper-cased first, so "#ffa500"
 * gives "Оранжевый". Any code not in the list is returned unchanged and shown as it is.
 */
private fun getColorName(colorHex: String): String {
    return when (colorHex.uppercase()) {
        "#FFFFFF" -> "Белый"
        "#000000" -> "Чёрный"
        "#FFFF00" -> "Жёлтый"
        "#00FF00" -> "Зелёный"
        "#00FFFF" -> "Голубой"
        "#FF00FF" -> "Розовый"
        "#FF0000" -> "Красный"
        "#FFA500" -> "Оранжевый"
        else -> colorHex
    }
}
