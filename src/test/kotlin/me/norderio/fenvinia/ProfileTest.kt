/*
 * Covers the profile screen for a signed-in user: subscriptions, liked videos, history,
 * notifications and the subscriptions view model. openProfile launches the activity and taps the
 * profile entry in the bottom bar, which only appears after signIn in setUp. Tests that change the
 * server's shared notification or subscription tables take a snapshot or add entries, then restore
 * them in finally so later tests see the same data.
 */
package me.norderio.fenvinia

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import me.norderio.fenvinia.AppTestSupport.await
import me.norderio.fenvinia.AppTestSupport.context
import me.norderio.fenvinia.AppTestSupport.waitForDescription
import me.norderio.fenvinia.AppTestSupport.waitForText
import me.norderio.fenvinia.ui.state.PlayerState
import me.norderio.fenvinia.ui.viewmodel.SubscriptionsViewModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.StandIn

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class ProfileTest {
    private val server = StandIn.start()

    @get:Rule
    val rule = createEmptyComposeRule()

    @Before
    fun setUp() {
        AppTestSupport.resetSingletons()
        AppTestSupport.acceptDisclaimer()
        AppTestSupport.signIn()
    }

    @After
    fun tearDown() = PlayerState.close()

    /**
     * Waits for the profile icon, because the bottom bar gets it only once the signed-in state has
     * been read.
     */
    private fun openProfile(): ActivityScenario<MainActivity> =
        ActivityScenario.launch<MainActivity>(Intent(context, MainActivity::class.java)).also {
            rule.waitForDescription("Профиль")
            rule.onNodeWithContentDescription("Профиль").performClick()
        }

    @Test
    fun subscriptionsOpenTheChannelAndLikedListsTheLikedVideos() {
        openProfile().use {
            rule.waitForText("Кухня дома")
            rule.onNodeWithText("Понравившиеся").performClick()
            rule.waitForText("Пирог с яблоками")
            rule.onNodeWithText("Подписки").performClick()
            rule.waitForText("Кухня дома")
            rule.onAllNodesWithText("Кухня дома").onFirst().performClick()
            // The channel page shows a subscriber count line, which proves the tap on the
            // subscription opened the channel.
            rule.waitForText("подписчиков ·")
        }
    }

    @Test
    fun historyResumesAtItsPositionAndNotificationsAreMarkedReadAndOpenTheVideo() {
        // Read flags are copied before the test marks everything read, and they are written back
        // afterwards even if an assertion fails.
        val readMarks = server.notifications.map { it.getValue("read") }
        try {
            historyAndNotifications()
        } finally {
            server.notifications.forEachIndexed { i, n -> n["read"] = readMarks[i] }
        }
    }

    private fun historyAndNotifications() {
        openProfile().use {
            rule.onNodeWithText("История").performClick()
            // "0:04" matches a stored position of 4 seconds, and tapping the entry starts the
            // player at 4 000 ms.
            rule.waitForText("Продолжить с 0:04")
            rule.onNodeWithText("Сплав по Чусовой").performClick()
            assertEquals(listOf("00a11ce0000000000000000000000007", 4_000L), listOf(PlayerState.currentVideoId, PlayerState.startPositionMs))
            rule.runOnUiThread { PlayerState.close() }

            rule.onNodeWithText("Уведомления").performClick()
            rule.waitForText("Новое ·")
            rule.onNodeWithText("Прочитать все").performClick()
            // Mark-all must set every server-side read flag, and the "new" marker must leave the
            // list, before the video of a notification is opened.
            rule.await { server.notifications.none { it["read"].toString() == "false" } }
            rule.await { rule.onAllNodesWithText("Новое ·", substring = true).fetchSemanticsNodes().isEmpty() }
            rule.waitForText("Лучшие наушники года")
            rule.onNodeWithText("Лучшие наушники года").performClick()
            assertEquals("00a11ce000000000000000000000000d", PlayerState.currentVideoId)
        }
    }

    @Test
    fun deletedAndBannedSubscriptionsAreLeftOut() {
        // Channel 502 is both subscribed and banned. The list keeps only 501 while total still
        // counts both, so it equals 2. finally removes 502 and clears the ban list.
        server.subscriptions.add(502)
        server.bannedChannels.add(502)
        try {
            val viewModel = SubscriptionsViewModel(context as Application)
            viewModel.loadSubscriptions()
            rule.await { viewModel.subscriptionsState.value is SubscriptionsViewModel.SubscriptionsState.Success }
            val state = viewModel.subscriptionsState.value as SubscriptionsViewModel.SubscriptionsState.Success
            assertEquals(listOf(501L), state.subscriptions.map { it.channel.id })
            assertEquals(2, state.total)
        } finally {
            server.subscriptions.remove(502)
            server.bannedChannels.clear()
        }
    }
}
