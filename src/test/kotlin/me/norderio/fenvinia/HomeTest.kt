/*
 * Tests the home feed: section chips, the sheet that chooses which sections show, signed-in
 * recommendations, and HomeViewModel's caching and session errors. The UI tests launch
 * MainActivity and wait on text. The view-model test drives loadFeed and loadVideos, polls their
 * state with awaitState(), and checks the requests recorded since setUp() cleared them.
 */
package me.norderio.fenvinia

import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import kotlinx.coroutines.runBlocking
import me.norderio.fenvinia.AppTestSupport.context
import me.norderio.fenvinia.AppTestSupport.await
import me.norderio.fenvinia.AppTestSupport.waitForText
import me.norderio.fenvinia.data.auth.AuthRepository
import me.norderio.fenvinia.data.preferences.PreferencesManager
import me.norderio.fenvinia.viewmodel.FeedUiState
import me.norderio.fenvinia.viewmodel.HomeViewModel
import me.norderio.fenvinia.viewmodel.VideosUiState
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
class HomeTest {
    private val server = StandIn.start()

    @get:Rule
    val rule = createEmptyComposeRule()

    @Before
    fun setUp() {
        AppTestSupport.resetSingletons()
        AppTestSupport.acceptDisclaimer()
        server.requests.clear()
    }

    /**
     * Each caller closes the scenario with use, so stored settings are read only after the
     * activity has finished.
     */
    private fun launch() = ActivityScenario.launch<MainActivity>(Intent(context, MainActivity::class.java))

    @Test
    fun feedChipsSwitchResourcesAndTheSheetHidesChipsForGood() {
        launch().use {
            rule.waitForText("Борщ за 30 минут")
            rule.onNodeWithText("Путешествия").performClick()
            rule.waitForText("Сплав по Чусовой")
            // The banner text must be gone once another section's chip is selected.
            rule.onNodeWithText("Баннер").assertDoesNotExist()

            rule.onNodeWithContentDescription("Выбрать разделы").performClick()
            rule.waitForText("Разделы на главной")
            // The section name appears both as a chip and in the sheet. The last match is tapped
            // to turn that section off.
            rule.onAllNodesWithText("Кулинария").onLast().performClick()
            rule.onNodeWithText("Готово").performClick()
            rule.await { rule.onAllNodes(hasText("Кулинария")).fetchSemanticsNodes().isEmpty() }
            rule.onNodeWithText("Популярное").assertExists()
        }
        val visible = PreferencesManager(context).getVisibleResources()!!
        // The trailing & anchors the id, so "id=12&" does not also match a resource whose id is
        // 120 or 123.
        assertFalse(visible.any { it.contains("id=12&") })
        assertTrue(visible.any { it.contains("id=21&") })
    }

    @Test
    fun signedInFeedStartsWithRecommendations() {
        AppTestSupport.signIn()
        launch().use {
            rule.waitForText("Для вас")
            // The recommendations request proves the signed-in feed path was taken, not only that
            // its chip label is shown.
            rule.await { server.requests.any { it.path == "/api/v2/video/recommendation/main" } }
            rule.waitForText("Борщ за 30 минут")
        }
    }

    @Test
    fun anEmptyChoiceShowsEveryChip() {
        // An empty stored set acts like no choice: every chip is shown rather than none.
        PreferencesManager(context).setVisibleResources(emptySet())
        launch().use {
            rule.waitForText("Борщ за 30 минут")
            listOf("Популярное", "Кулинария", "Путешествия", "Технологии").forEach { rule.onNodeWithText(it).assertExists() }
        }
    }

    @Test
    fun brokenSessionIsAnAuthErrorAndVideosComeFromTheCacheUnlessForced() = runBlocking {
        val app = context as Application
        val visitor = HomeViewModel(app)
        visitor.loadFeed(isAuthenticated = false)
        awaitState { visitor.feedState.value is FeedUiState.Success }
        val url = visitor.selectedResourceUrl.value!!
        awaitState { visitor.videosState.value[url] is VideosUiState.Success }
        server.requests.clear()
        visitor.loadVideos(url)
        // The second load for the same url is answered without a feed resource request, and this
        // is asserted immediately with no waiting.
        assertTrue(server.requests.none { it.path.startsWith("/api/feeds/resource") })
        visitor.loadVideos(url, forceRefresh = true)
        // forceRefresh bypasses the cache, and the wait needs both the new request and a Success
        // state.
        awaitState { server.requests.any { it.path.startsWith("/api/feeds/resource") } && visitor.videosState.value[url] is VideosUiState.Success }

        // With this cookie stored, the authenticated feed load must fail with a message that
        // starts with AUTH_ERROR:.
        AuthRepository(context).saveCookies(mapOf("sessionid" to "expired"))
        val broken = HomeViewModel(app)
        broken.loadFeed(isAuthenticated = true)
        awaitState { broken.feedState.value is FeedUiState.Error }
        assertTrue((broken.feedState.value as FeedUiState.Error).message.startsWith("AUTH_ERROR:"))
        broken.loadFeed(isAuthenticated = false)
        // Loading again as a visitor still ends in an error, but not one carrying the AUTH_ERROR
        // prefix, so the two kinds can be told apart.
        awaitState { broken.feedState.value is FeedUiState.Error && !(broken.feedState.value as FeedUiState.Error).message.startsWith("AUTH_ERROR") }
    }

    private fun awaitState(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        // The condition is checked before any idling, so a state that is already reached returns
        // at once. This moves no Compose clock, unlike await().
        while (!condition()) {
            // The timeout message lists each recorded request's path and cookie, to show what the
            // view models actually sent.
            check(System.currentTimeMillis() < end) { "timed out; requests: ${server.requests.map { it.path + " " + it.cookie }}" }
            // idle() runs everything already queued on the main looper without moving its clock
            // forward.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }
}
