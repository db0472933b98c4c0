package me.norderio.fenvinia.data.download

import androidx.room.Entity
import androidx.room.PrimaryKey

/** One download: what is fetched, where it goes, and how far it got. */
@Entity(tableName = "downloads")
data class DownloadEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val videoId: String,
    val title: String,
    val author: String,
    val thumbnailUrl: String?,
    val duration: Long,
    val videoUrl: String,
    val quality: String,
    val filePath: String,
    val fileSize: Long = 0,
    val status: String,
    val progress: Int = 0,
    val downloadedBytes: Long = 0,
    val errorMessage: String? = null,
    val workId: String? = null,
    val createdAt: Long
)
