/*
 * Exercises the player against the local server from StandIn.start() by reading PlayerState, the
 * server's recorded requests and its votes, subscriptions and history tables. Each test empties
 * the request log in setUp and closes the player in tearDown, so request assertions only see
 * traffic from that test. The flows cover expanding and collapsing the player, progress reporting,
 * reactions, subscribing, subtitles, segment skipping, downloads, resume position, autoplay and
 * touch gestures. The last test calls the pure helpers nextReaction and sponsorSkipTarget
 * directly.
 */
package me.norderio.fenvinia

import android.content.Intent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.TouchInjectionScope
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.media3.common.Player
import androidx.test.core.app.ActivityScenario
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import me.norderio.fenvinia.data.download.VideoDownloadManager
import me.norderio.fenvinia.data.models.SponsorBlockSegment
import me.norderio.fenvinia.data.preferences.AppPreferences
import me.norderio.fenvinia.data.repository.ReactionsRepository
import me.norderio.fenvinia.ui.screens.nextReaction
import me.norderio.fenvinia.ui.screens.sponsorSkipTarget
import me.norderio.fenvinia.AppTestSupport.await
import me.norderio.fenvinia.AppTestSupport.context
import me.norderio.fenvinia.AppTestSupport.waitForDescription
import me.norderio.fenvinia.AppTestSupport.waitForText
import me.norderio.fenvinia.ui.state.PlayerMode
import me.norderio.fenvinia.ui.state.PlayerState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.StandIn

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2400dp")
class PlayerTest {
    private val server = StandIn.start()

    @get:Rule
    val rule = createEmptyComposeRule()

    @Before
    fun setUp() {
        AppTestSupport.resetSingletons()
        AppTestSupport.acceptDisclaimer()
        // The disclaimer and singleton resets run first, so any requests they cause are dropped
        // before the test starts counting.
        server.requests.clear()
    }

    @After
    fun tearDown() = PlayerState.close()

    @Test
    fun aVideoOpensPlaysTheStreamCollapsesToMiniAndKeepsReportingUntilClosed() {
        AppTestSupport.signIn()
        val id = "00a11ce0000000000000000000000001"
        ActivityScenario.launch<MainActivity>(Intent(context, MainActivity::class.java)).use {
            rule.waitForText("Борщ за 30 минут")
            rule.onAllNodesWithText("Борщ за 30 минут").onFirst().performClick()
            assertEquals(PlayerMode.EXPANDED, PlayerState.playerMode)
            rule.await { PlayerState.currentPlayer != null }
            val player = PlayerState.currentPlayer!!
            // Playback has started only once a .ts segment has been fetched and the player has
            // left STATE_IDLE; the master.m3u8 request must come before that.
            rule.await { server.requests.any { it.path.endsWith(".ts") } && player.playbackState != Player.STATE_IDLE }
            assertTrue(server.requests.any { it.path.endsWith("/master.m3u8") })
            rule.await { player.isPlaying }
            rule.waitForText("Комментарии")

            rule.onNodeWithContentDescription("Свернуть").performClick()
            assertEquals(PlayerMode.COLLAPSED, PlayerState.playerMode)
            // Clearing here means the pause event and the history post awaited below can only come
            // from the mini player's own pause button.
            server.requests.clear()
            rule.waitForDescription("Пауза")
            rule.onNodeWithContentDescription("Пауза").performClick()
            // One pause must produce both a log event with e=pause and a call to
            // /api/video/history.
            rule.await { server.requests.any { it.host == "log.rutube.ru" && it.query["e"] == "pause" } && server.requests.any { it.path == "/api/video/history" } }
            rule.onNodeWithContentDescription("Воспроизвести").performClick()
            // Playing on to at least 6 000 ms gives the history check after close a position to
            // reach.
            rule.await { player.currentPosition >= 6_000 }
            // dragged up, the mini player opens again
            val mini = rule.onNodeWithContentDescription("Закрыть").fetchSemanticsNode().boundsInRoot
            // The drag starts 150 px left of the close button at its vertical centre and moves 200
            // px up. It lands on the mini player body rather than on a button, and that drag
            // expands the player again.
            rule.onRoot().performTouchInput { swipe(Offset(mini.left - 150, mini.center.y), Offset(mini.left - 150, mini.center.y - 200)) }
            rule.await { PlayerState.playerMode == PlayerMode.EXPANDED }
            rule.onNodeWithContentDescription("Свернуть").performClick()
            rule.onNodeWithContentDescription("Закрыть").performClick()
            assertNull(PlayerState.currentVideoId)
            assertNull(PlayerState.currentPlayer)
            // Reporting continues after close: the history the server keeps for id has to reach at
            // least 6.
            rule.await { (server.history[id] ?: 0) >= 6 }

            // An id the server does not know leads to the error view, and its close button clears
            // currentVideoId just as the normal close does.
            rule.runOnUiThread { PlayerState.showPlayer("no-such-video", null, null, null, PlayerMode.EXPANDED) }
            rule.waitForText("Ошибка")
            rule.onNodeWithText("Закрыть").performClick()
            assertNull(PlayerState.currentVideoId)
        }
    }

    /**
     * Opens the activity with the video_id extra, which shows the player expanded, the same path
     * MainActivityTest checks.
     */
    private fun openVideo(id: String) = ActivityScenario.launch<MainActivity>(Intent(context, MainActivity::class.java).putExtra("video_id", id))

    @Test
    fun votesSubscriptionCommentsSubtitlesSponsorBlockAndDownloadRunFromThePlayer() {
        AppTestSupport.signIn()
        val id = "00a11ce0000000000000000000000001"
        val prefs = AppPreferences.getInstance(context)
        prefs.setSponsorBlockEnabled(true)
        prefs.setAutoPlay(false)
        // Index 0 of the server's vote pair for id is the like count, which is read before the
        // test so each click can be checked as +1 or back.
        val likes = server.votes.getValue(id)[0]
        openVideo(id).use {
            rule.waitForText("Комментарии (3)")
            rule.waitForText("Отличный рецепт!")
            rule.waitForText("Рекомендации")
            rule.onNodeWithText("Разметить").assertExists()

            rule.onNodeWithContentDescription("Нравится").performClick()
            // A first like raises the server count by one and stores "like" locally; the second
            // click on the same button takes both back.
            rule.await { server.votes.getValue(id)[0] == likes + 1 && ReactionsRepository(context).getReaction(id) == "like" }
            rule.waitForText("${likes + 1}")
            rule.onNodeWithContentDescription("Нравится").performClick()
            rule.await { server.votes.getValue(id)[0] == likes && !ReactionsRepository(context).hasReaction(id) }

            rule.waitForText("Вы подписаны")
            rule.onNodeWithText("Вы подписаны").performClick()
            // Channel 501 starts subscribed. Unsubscribing and subscribing again must remove it
            // from server.subscriptions and then add it back, with the button label following each
            // change.
            rule.await { 501L !in server.subscriptions }
            rule.waitForText("Подписаться")
            rule.onNodeWithText("Подписаться").performClick()
            rule.await { 501L in server.subscriptions }
            rule.waitForText("Вы подписаны")

            rule.onNodeWithText("Русский").performClick()
            // Picking the subtitle row stores its id, 9001, in selectedSubtitleId.
            assertEquals(9001L, prefs.selectedSubtitleId.value)

            val player = PlayerState.currentPlayer!!
            // Segments for id are fetched from segments.example once SponsorBlock is enabled.
            // Seeking to 1 500 ms, inside the first stub segment, must move playback to at least 3
            // 000 ms.
            rule.await { server.requests.any { it.host == "segments.example" && it.path == "/api/timestamps/$id" } }
            rule.runOnUiThread { player.seekTo(1_500) }
            rule.await { player.currentPosition >= 3_000 }
            rule.runOnUiThread { player.play() }
            rule.await { player.isPlaying }
            rule.runOnUiThread { player.pause() }
            // setAutoPlay(false) kept playback from starting by itself, so the start log event and
            // the history POST come from the explicit play and pause.
            rule.await { server.requests.any { it.method == "POST" && it.path == "/api/video/history" } }
            assertTrue(server.requests.any { it.host == "log.rutube.ru" && it.query["e"] == "start" })

            rule.onNodeWithText("Скачать").performClick()
            rule.onNodeWithText("360p").performClick()
            // The download is stored through VideoDownloadManager; polling its first emitted list
            // shows the new entry for id before the in-progress label appears.
            rule.await { runBlocking { VideoDownloadManager.getInstance(context).getAllDownloads().first() }.any { it.videoId == id } }
            rule.waitForText("Загружается")
        }
    }

    @Test
    fun playbackResumesAtThePositionGivenAndAutoplayFollowsTheSetting() {
        val id = "00a11ce0000000000000000000000002"
        // A delay of 1 keeps the autoplay countdown short, so the switch to the next video fits
        // inside the 30 s await below.
        AppPreferences.getInstance(context).setAutoPlayNextDelay(1)
        ActivityScenario.launch<MainActivity>(Intent(context, MainActivity::class.java)).use {
            AppPreferences.getInstance(context).setAutoPlayNext(false)
            rule.runOnUiThread { PlayerState.showPlayer(id, null, null, null, PlayerMode.EXPANDED, 9_000) }
            // The last argument of showPlayer is the start position; playback must begin at 9 000
            // ms or later, not at zero.
            rule.await { PlayerState.currentPlayer?.currentPosition?.let { it >= 9_000 } == true }
            rule.await(30_000) { PlayerState.currentPlayer?.playbackState == Player.STATE_ENDED }
            // After the video ends with autoplay-next off, sixty more settle rounds pass, and the
            // same id must still be current.
            repeat(60) { rule.await { true } }
            assertEquals(id, PlayerState.currentVideoId)

            AppPreferences.getInstance(context).setAutoPlayNext(true)
            // Closing and reopening the same id makes the player read the setting again, which has
            // now been switched on; the next video must then replace id when this one ends.
            rule.runOnUiThread { PlayerState.close() }
            rule.await { true }
            rule.runOnUiThread { PlayerState.showPlayer(id, null, null, null, PlayerMode.EXPANDED, 9_000) }
            rule.await(30_000) { PlayerState.currentVideoId != id }
        }
    }

    @Test
    fun doubleTapsSeekByTheIntervalAndEdgeSwipesFollowTheSetting() {
        val prefs = AppPreferences.getInstance(context)
        prefs.setAutoPlay(false)
        prefs.setSeekInterval(5)
        openVideo("00a11ce0000000000000000000000002").use {
            rule.await { PlayerState.currentPlayer?.playbackState == Player.STATE_READY }
            val player = PlayerState.currentPlayer!!
            val width = rule.onRoot().fetchSemanticsNode().size.width.toFloat()
            val top = rule.onNodeWithContentDescription("Свернуть").fetchSemanticsNode().boundsInRoot.top
            // Maps fractions of the video area to root pixels. The area starts at the top of the
            // collapse button and is 16:9, so its height is width × 9/16, which is 225 dp tall in
            // this 400 dp wide window.
            val video = { x: Float, y: Float -> Offset(width * x, top + width * 9 / 16 * y) }
            fun touch(block: TouchInjectionScope.() -> Unit) {
                rule.onRoot().performTouchInput(block)
                rule.await { true }
            }

            // With the interval set to 5, a double tap at 90% of the width seeks from 0 to exactly
            // 5 000 ms, and one at 10% seeks back from 5 000 to 0.
            touch { doubleClick(video(0.9f, 0.25f)) }
            assertEquals(5_000L, player.currentPosition)
            touch { doubleClick(video(0.1f, 0.25f)) }
            assertEquals(0L, player.currentPosition)

            rule.runOnUiThread { player.volume = 0.5f }
            // An upward swipe near the left edge raises volume, and one near the right edge raises
            // playback speed above 1.
            touch { swipe(video(0.05f, 0.6f), video(0.05f, 0.05f)) }
            assertTrue(player.volume > 0.5f)
            touch { swipe(video(0.95f, 0.6f), video(0.95f, 0.05f)) }
            assertTrue(player.playbackParameters.speed > 1f)

            // Once swipe gestures are turned off, the same left-edge swipe leaves volume at
            // exactly 0.5.
            prefs.setSwipeGesturesEnabled(false)
            rule.runOnUiThread { player.volume = 0.5f }
            touch { swipe(video(0.05f, 0.6f), video(0.05f, 0.05f)) }
            assertEquals(0.5f, player.volume)
        }
    }

    @Test
    fun reactionsToggleAndSegmentsAreSkippedOnlyInside() {
        // nextReaction toggles: none then like gives like, like then like clears it, and like then
        // dislike switches to dislike.
        assertEquals(listOf("like", null, "dislike"), listOf(nextReaction(null, "like"), nextReaction("like", "like"), nextReaction("like", "dislike")))
        val segments = listOf(SponsorBlockSegment(1f, 3f), SponsorBlockSegment(5f, 6f, "poi"))
        // Only a point inside a segment skips to its end: 0.5 is before, 1 skips to 3, and 3 is
        // the end itself so nothing happens. 5.5 lies in the segment tagged "poi" and still gets
        // null.
        assertEquals(listOf(null, 3f, null, null), listOf(0.5f, 1f, 3f, 5.5f).map { sponsorSkipTarget(it, segments) })
    }
}
