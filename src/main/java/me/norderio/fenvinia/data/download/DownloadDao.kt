package me.norderio.fenvinia.data.download

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface DownloadDao {
    @Query("SELECT * FROM downloads ORDER BY createdAt DESC")
    fun getAllDownloads(): Flow<List<DownloadEntity>>

    /**
     * The match is an exact string comparison, so a status spelled differently from the enum name
     * finds nothing.
     */
    @Query("SELECT * FROM downloads WHERE status = :status ORDER BY createdAt DESC")
    fun getDownloadsByStatus(status: String): Flow<List<DownloadEntity>>

    @Query("SELECT * FROM downloads WHERE id = :id")
    suspend fun getDownloadById(id: Long): DownloadEntity?

    /** The newest row for the video, when it was downloaded more than once. */
    @Query("SELECT * FROM downloads WHERE videoId = :videoId ORDER BY createdAt DESC, id DESC LIMIT 1")
    suspend fun getDownloadByVideoId(videoId: String): DownloadEntity?

    @Insert
    suspend fun insertDownload(download: DownloadEntity): Long

    /**
     * Rewrites every column from the entity passed in, so an entity copied before another writer's
     * change puts the older values back.
     */
    @Update
    suspend fun updateDownload(download: DownloadEntity)

    /**
     * Touches only the status column and leaves progress, bytes and error as they are.
     */
    @Query("UPDATE downloads SET status = :status WHERE id = :id")
    suspend fun updateStatus(id: Long, status: String)

    @Query("DELETE FROM downloads WHERE id = :id")
    suspend fun deleteDownloadById(id: Long)

    /**
     * Removes every row with that status in one statement; no row matching simply deletes nothing.
     */
    @Query("DELETE FROM downloads WHERE status = :status")
    suspend fun deleteDownloadsByStatus(status: String)
}
