package me.norderio.fenvinia

import android.app.AppOpsManager
import android.content.Intent
import android.os.Process
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.work.NetworkType
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import java.io.File
import java.util.UUID
import kotlinx.coroutines.runBlocking
import me.norderio.fenvinia.AppTestSupport.await
import me.norderio.fenvinia.AppTestSupport.context
import me.norderio.fenvinia.AppTestSupport.waitForText
import me.norderio.fenvinia.data.download.DownloadEntity
import me.norderio.fenvinia.data.download.VideoDownloadManager
import me.norderio.fenvinia.data.download.VideoQuality
import me.norderio.fenvinia.data.preferences.AppPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.StandIn

@RunWith(RobolectricTestRunner::class)
class DownloadsTest {
    private val server = StandIn.start()
    private val id = "00a11ce0000000000000000000000004"
    /**
     * The source passed to every startDownload call for the one video id used here.
     */
    private val m3u8 = "https://bl.rutube.ru/hls/$id/master.m3u8"

    @get:Rule
    val rule = createEmptyComposeRule()

    @Before
    fun setUp() {
        AppTestSupport.resetSingletons()
        AppTestSupport.acceptDisclaimer()
    }

    /**
     * Fetched through getInstance on every use, since resetSingletons() clears the instance
     * between tests.
     */
    private val manager get() = VideoDownloadManager.getInstance(context)

    /**
     * The !! fails the test at once if the row no longer exists.
     */
    private fun row(downloadId: Long): DownloadEntity = runBlocking { manager.getDownloadById(downloadId)!! }

    /** Starts a download and lets WorkManager run its worker, as it does once the network is there. */
    private fun download(): Long = runBlocking {
        val downloadId = manager.startDownload(id, "Плов в казане", "Кухня дома", "", 645, m3u8, VideoQuality.QUALITY_480P)
        // The work waits on its network constraint. Marking all constraints met for the row's work
        // id lets the test driver run it.
        WorkManagerTestInitHelper.getTestDriver(context)!!.setAllConstraintsMet(UUID.fromString(row(downloadId).workId))
        downloadId
    }

    private fun constraint(downloadId: Long) =
        WorkManager.getInstance(context).getWorkInfoById(UUID.fromString(row(downloadId).workId)).get()!!.constraints.requiredNetworkType

    @Test
    fun theWorkerWritesTheChosenQualityIntoTheChosenFolderAfterAResumeAndWaitsForWifiWhenAsked() {
        // with the right to manage storage, a chosen folder that is not there yet is made
        val chosen = File(context.filesDir, "Видео/Fenvinia")
        AppPreferences.getInstance(context).setDownloadPath(chosen.path)
        // Granting the manage-storage app-op through the shadow lets the manager create the chosen
        // folder.
        shadowOf(context.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), context.packageName, AppOpsManager.MODE_ALLOWED)
        val downloadId = runBlocking { manager.startDownload(id, "Плов в казане", "Кухня дома", null, 645, m3u8, VideoQuality.QUALITY_240P) }
        // The folder exists as soon as startDownload returns, before any work has run.
        assertTrue(chosen.isDirectory)
        // No Wi-Fi setting was made before this point, so UNMETERED is what the manager applies by
        // default.
        assertEquals(NetworkType.UNMETERED, constraint(downloadId))
        AppPreferences.getInstance(context).setDownloadOnlyWifi(false)
        runBlocking {
            manager.pauseDownload(downloadId)
            // a paused video keeps its one row
            assertEquals(downloadId, manager.startDownload(id, "Плов в казане", "Кухня дома", null, 645, m3u8, VideoQuality.QUALITY_240P))
            manager.resumeDownload(downloadId)
        }
        // After the pause and resume, the work's constraint follows the setting changed above.
        assertEquals(NetworkType.CONNECTED, constraint(downloadId))
        // The work id is read from the row again after the resume, rather than reused from before
        // the pause.
        WorkManagerTestInitHelper.getTestDriver(context)!!.setAllConstraintsMet(UUID.fromString(row(downloadId).workId))
        rule.await { row(downloadId).status == "COMPLETED" }
        val segments = File("target/stand-in-media").listFiles { f -> f.name.startsWith("240_") }!!.sumOf { it.length() }
        val file = File(row(downloadId).filePath)
        assertEquals(chosen, file.parentFile)
        // The file must equal the 240p segments joined together. Example: segments of 1000, 1200
        // and 800 bytes give a 3000-byte file, and the same 3000 is stored as fileSize below.
        assertEquals(segments, file.length())
        assertEquals(100, row(downloadId).progress)
        assertEquals(segments, row(downloadId).fileSize)
    }

    @Test
    fun theScreenCountsTabsAndDeletesARowWithItsFile() {
        // download() starts at 480p and releases the work before the screen opens, so the screen
        // shows an already finished row.
        val downloadId = download()
        rule.await { row(downloadId).status == "COMPLETED" }
        val file = File(row(downloadId).filePath)
        ActivityScenario.launch<MainActivity>(Intent(context, MainActivity::class.java)).use {
            rule.onNodeWithContentDescription("Загрузки").performClick()
            // The tab labels carry counts: one download in all, none active and one completed.
            rule.waitForText("Все (1)")
            rule.onNodeWithText("Активные (0)").assertExists()
            rule.onNodeWithText("Завершённые (1)").performClick()
            rule.waitForText("Плов в казане")
            rule.onNodeWithContentDescription("Удалить").performClick()
            rule.waitForText("Загрузок нет")
        }
        // Checked after the activity has closed: deleting the row also removed its file on disk.
        assertFalse(file.exists())
    }

    @Test
    fun completedCannotStartAgainRunningKeepsItsIdAndRetryStartsOver() = runBlocking {
        val running = manager.startDownload(id, "Плов в казане", "Кухня дома", "", 645, m3u8, VideoQuality.QUALITY_240P)
        // A second start while the first is still queued returns the same row id instead of adding
        // a row.
        assertEquals(running, manager.startDownload(id, "Плов в казане", "Кухня дома", "", 645, m3u8, VideoQuality.QUALITY_240P))
        WorkManagerTestInitHelper.getTestDriver(context)!!.setAllConstraintsMet(UUID.fromString(row(running).workId))
        rule.await { row(running).status == "COMPLETED" }
        // Once the video has completed, starting it again throws. runCatching keeps the throw from
        // ending the test so its message can be compared exactly.
        assertTrue(runCatching { manager.startDownload(id, "x", "y", "", 1, m3u8, VideoQuality.QUALITY_240P) }.exceptionOrNull()!!.message == "Видео уже загружено")

        manager.retryDownload(running)
        // Retry puts the row back in the queue from zero. 0L must be a Long, because listOf
        // compares with equals and an Int 0 does not equal a Long 0.
        assertEquals(listOf("QUEUED", 0, 0L), listOf(row(running).status, row(running).progress, row(running).downloadedBytes))
    }
}
