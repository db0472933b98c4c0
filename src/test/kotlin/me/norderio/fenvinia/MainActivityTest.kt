/*
 * Drives a first launch that carries a video id as an intent extra. The disclaimer must be
 * accepted before anything else, and its choices are read back from the app_prefs shared
 * preferences. The test then checks that the bottom bar fits a signed-out user and that the player
 * opened the requested video in expanded mode.
 */
package me.norderio.fenvinia

import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import me.norderio.fenvinia.AppTestSupport.context
import me.norderio.fenvinia.AppTestSupport.waitForText
import me.norderio.fenvinia.ui.state.PlayerMode
import me.norderio.fenvinia.ui.state.PlayerState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StandIn

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val server = StandIn.start()

    @get:Rule
    val rule = createEmptyComposeRule()

    @Before
    fun setUp() = AppTestSupport.resetSingletons()

    @After
    fun tearDown() = PlayerState.close()

    @Test
    fun startShowsDisclaimerBottomBarAndOpensTheVideoOfTheExtra() {
        val intent = Intent(context, MainActivity::class.java).putExtra("video_id", "00a11ce0000000000000000000000002")
        ActivityScenario.launch<MainActivity>(intent).use {
            rule.waitForText("Важная информация")
            // The single toggleable node on the disclaimer starts on, and one click turns it off;
            // accepting afterwards is what stores analytics_disabled as true.
            rule.onNode(isToggleable()).performClick().assertIsOff()
            rule.onNodeWithText("Принять и продолжить").performClick()
            val prefs = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
            assertTrue(prefs.getBoolean("disclaimer_shown", false))
            assertTrue(prefs.getBoolean("analytics_disabled", false))

            // Nothing signs in during this test, so the bar shows its four destinations and never
            // the profile entry.
            listOf("Главная", "Поиск", "Загрузки", "Настройки").forEach { rule.onNodeWithContentDescription(it).assertExists() }
            rule.onNodeWithContentDescription("Профиль").assertDoesNotExist()

            // The id comes straight from the video_id extra, so the player is already set before
            // any title has loaded.
            assertEquals("00a11ce0000000000000000000000002", PlayerState.currentVideoId)
            assertEquals(PlayerMode.EXPANDED, PlayerState.playerMode)
            rule.waitForText("Блины на молоке")
        }
    }
}
