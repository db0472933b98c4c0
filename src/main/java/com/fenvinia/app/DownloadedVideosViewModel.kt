/*
 * Scans the shared public downloads folder for video files and publishes them through a read-only
 * state flow. Nothing is listed until loadVideos runs, and each run replaces the whole list.
 */
package com.fenvinia.app

import android.app.Application
import android.os.Environment
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class DownloadedVideosViewModel(
    application: Application
) : AndroidViewModel(application) {
    private val _videos = MutableStateFlow<List<File>>(emptyList())
    val videos: StateFlow<List<File>> = _videos

    fun loadVideos() {
        viewModelScope.launch {
            // Видеофайлы из общей папки загрузок
            val publicDownloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            // A null listing, from a missing or unreadable folder, leads to an empty list.
            val folder = publicDownloads?.listFiles()
            // The extension match is case-sensitive, so clip.MP4 is left out while clip.mp4 is
            // kept.
            val result = if (folder != null) {
                folder
                    .filter { file ->
                        listOf("mp4", "mkv", "webm").contains(file.extension)
                    }
            } else emptyList()
            _videos.value = result
        }
    }
}
