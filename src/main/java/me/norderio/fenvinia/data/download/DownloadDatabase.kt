/*
 * Builds the Room database that holds the downloads table and hands out one shared instance per
 * process through getDatabase. Every DAO user, the download worker included, goes through that
 * instance.
 */
package me.norderio.fenvinia.data.download

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

/**
 * With exportSchema false, Room writes no schema file for this version.
 */
@Database(entities = [DownloadEntity::class], version = 1, exportSchema = false)
abstract class DownloadDatabase : RoomDatabase() {
    abstract fun downloadDao(): DownloadDao

    companion object {
        @Volatile
        private var INSTANCE: DownloadDatabase? = null

        /** The one database of the process, in the file "download_database". */
        fun getDatabase(context: Context): DownloadDatabase {
            // The first read skips the lock once the instance exists. The second check inside
            // synchronized stops two racing threads from building two databases.
            return INSTANCE ?: synchronized(this) {
                // The application context is used so that the process-wide instance never holds on
                // to an Activity.
                INSTANCE ?: Room.databaseBuilder(context.applicationContext, DownloadDatabase::class.java, "download_database")
                    .build()
                    .also { INSTANCE = it }
            }
        }
    }
}
