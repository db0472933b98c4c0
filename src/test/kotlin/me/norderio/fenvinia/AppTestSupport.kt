/*
 * Shared setup and waiting helpers for the Robolectric app tests. resetSingletons() belongs first
 * in each test's setup, before acceptDisclaimer() and signIn() write their state, because it
 * clears the same stores. The await helpers then step the main looper and the Compose clock until
 * a UI or state condition holds.
 */
package me.norderio.fenvinia

import android.content.Context
import android.os.Looper
import java.time.Duration
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.lifecycle.ViewModelProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import me.norderio.fenvinia.data.auth.AuthRepository
import me.norderio.fenvinia.data.download.DownloadDatabase
import me.norderio.fenvinia.data.download.VideoDownloadManager
import me.norderio.fenvinia.data.models.UserInfo
import me.norderio.fenvinia.data.preferences.AppPreferences
import me.norderio.fenvinia.ui.state.PlayerState
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment

/** Helpers the app tests share. */
object AppTestSupport {
    /**
     * A getter rather than a stored value, so each call returns the current test's Application.
     */
    val context: Context get() = ApplicationProvider.getApplicationContext()

    /** Robolectric makes a new Application for each test; the app's singletons and stored settings must follow it. */
    fun resetSingletons() {
        // Closing first releases any player that a previous test left open.
        PlayerState.close()
        listOf("app_prefs", "fenvinia_prefs", "rutube_auth", "reactions", "subscriptions", "notification_prefs", "api_error_responses")
            .forEach { context.getSharedPreferences(it, Context.MODE_PRIVATE).edit().clear().commit() }
        listOf(AppPreferences::class.java, VideoDownloadManager::class.java, DownloadDatabase::class.java).forEach { type ->
            type.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        }
        // a device's shared storage, which the framework looks up before the right to manage it
        ShadowEnvironment.addExternalDir("emulated/0")
        // SynchronousExecutor runs enqueued work on the thread that triggers it, so workers do not
        // wait on a background pool.
        WorkManagerTestInitHelper.initializeTestWorkManager(context, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        // the view model factory lifecycle keeps for the process would hand view models the first test's Application
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    }

    /** Signs in the way the app stores a finished sign-in: the site's cookies and the user. */
    fun signIn() = runBlocking {
        // Both writes run inside runBlocking, so the account is stored before the caller launches
        // any screen.
        AuthRepository(context).saveCookies(mapOf("sessionid" to "standin-session-7f3a"))
        AuthRepository(context).saveUserInfo(UserInfo(1001, "Анна Тестова"))
    }

    /**
     * Waits while the main looper runs what the app's coroutines post to it (network answers come
     * back there) and both clocks move on (delays in view models and in effects), until the condition holds.
     */
    fun ComposeTestRule.await(timeoutMs: Long = 15_000, condition: () -> Boolean) {
        // The deadline is wall-clock time, while each round moves the looper and the Compose clock
        // by only 50 ms of virtual time. The condition is checked only after a step, so even an
        // already true condition costs one round. On timeout, check throws IllegalStateException
        // with the message.
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            mainClock.advanceTimeBy(50)
            waitForIdle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
            // The short real sleep lets threads outside the main looper, such as network calls,
            // make progress between rounds.
            Thread.sleep(20)
        }
    }

    fun ComposeTestRule.waitForText(text: String, timeoutMs: Long = 15_000) =
        await(timeoutMs) { onAllNodes(hasText(text, substring = true), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

    fun ComposeTestRule.waitForDescription(text: String, timeoutMs: Long = 15_000) =
        await(timeoutMs) { onAllNodes(hasContentDescription(text), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

    /** Lets the app's disclaimer through, as a user does on the first start. */
    fun acceptDisclaimer() {
        // Must run after resetSingletons(), which clears app_prefs and would drop this flag.
        context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE).edit().putBoolean("disclaimer_shown", true).commit()
    }
}
