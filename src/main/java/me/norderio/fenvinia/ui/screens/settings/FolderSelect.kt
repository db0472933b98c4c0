/*
 * Validates a folder path chosen in settings: it creates the folder if missing, saves it as the
 * download path only when it is a writable directory, shows a toast on the main thread for each
 * outcome, and closes the folder picker in every case, including after an exception.
 */
package me.norderio.fenvinia.ui.screens.settings

import android.util.Log
import android.widget.Toast
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun SettingsViewModel.selectFolder(folderPath: String) {
    try {
        val folder = File(folderPath)
        if (!folder.exists()) {
            folder.mkdirs()
        }
        
        // Existence is checked again because the result of mkdirs is ignored, so a failed creation
        // falls into the error toast.
        if (folder.exists() && folder.isDirectory && folder.canWrite()) {
            setDownloadPath(folderPath)
            withContext(Dispatchers.Main) {
                Toast.makeText(getApplication(), "Папка выбрана", Toast.LENGTH_SHORT).show()
            }
        } else {
            withContext(Dispatchers.Main) {
                Toast.makeText(getApplication(), "Невозможно записать в выбранную папку", Toast.LENGTH_SHORT).show()
            }
        }
    } catch (e: Exception) {
        Log.e("SettingsViewModel", "Failed to select folder", e)
        withContext(Dispatchers.Main) {
            Toast.makeText(getApplication(), "Ошибка: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    } finally {
        dismissFolderPicker()
    }
}
