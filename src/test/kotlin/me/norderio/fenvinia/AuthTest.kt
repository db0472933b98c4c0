/*
 * Covers the account flows end to end: sign-in from the login screen, its failure without the site
 * cookie, sign-out from settings, and the background check that posts notifications. setUp()
 * resets app state and WebView cookies, so each test starts signed out with no cookie. The worker
 * test builds NotificationCheckWorker directly and reads what it posts through the notification
 * manager's shadow.
 */
package me.norderio.fenvinia

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.webkit.CookieManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import kotlinx.coroutines.runBlocking
import me.norderio.fenvinia.AppTestSupport.await
import me.norderio.fenvinia.AppTestSupport.context
import me.norderio.fenvinia.AppTestSupport.waitForDescription
import me.norderio.fenvinia.AppTestSupport.waitForText
import me.norderio.fenvinia.data.auth.AuthRepository
import me.norderio.fenvinia.data.preferences.AppPreferences
import me.norderio.fenvinia.service.NotificationCheckWorker
import me.norderio.fenvinia.ui.screens.LoginWebViewActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.StandIn

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2400dp")
class AuthTest {
    private val server = StandIn.start()

    @get:Rule
    val rule = createEmptyComposeRule()

    @Before
    fun setUp() {
        AppTestSupport.resetSingletons()
        AppTestSupport.acceptDisclaimer()
        // Emptied so that a cookie set by one test does not reach the next.
        CookieManager.getInstance().removeAllCookies(null)
    }

    @Test
    fun signingInWithTheSiteCookieStoresTheUserAndCloses() {
        // The session cookie placed in WebView's store is all the sign-in this test provides
        // before pressing the button.
        CookieManager.getInstance().setCookie("https://rutube.ru", StandIn.sessionCookie)
        ActivityScenario.launch(LoginWebViewActivity::class.java).use { scenario ->
            rule.onNodeWithText("Я вошёл").performClick()
            // The activity may end by finishing or by being destroyed. The state is tested first,
            // so onActivity is asked only while the activity has not been destroyed.
            rule.await { scenario.state == Lifecycle.State.DESTROYED || finishing(scenario) }
        }
        val auth = AuthRepository(context)
        assertTrue(auth.isLoggedIn())
        // loadUserInfo may return null, and that fails the comparison instead of throwing.
        assertEquals("Анна Тестова", runBlocking { auth.loadUserInfo() }?.name)
    }

    private fun finishing(scenario: ActivityScenario<LoginWebViewActivity>): Boolean {
        var finishing = false
        // onActivity runs the block on the main thread before returning, so the local var already
        // holds the answer when it is read.
        scenario.onActivity { finishing = it.isFinishing }
        return finishing
    }

    @Test
    fun withoutTheCookieTheScreenSaysSo() {
        ActivityScenario.launch(LoginWebViewActivity::class.java).use {
            rule.onNodeWithText("Я вошёл").performClick()
            // Without the cookie the screen stays open and shows its not-found message instead of
            // closing.
            rule.waitForText("Данные авторизации не найдены")
        }
        // The failed attempt must not leave a session behind.
        assertFalse(AuthRepository(context).isLoggedIn())
    }

    @Test
    fun signingOutClearsTheAccountAndTheProfileTab() {
        AppTestSupport.signIn()
        ActivityScenario.launch<MainActivity>(Intent(context, MainActivity::class.java)).use {
            // Waiting for the Profile description means the stored account has been read before
            // settings is opened.
            rule.waitForDescription("Профиль")
            rule.onNodeWithContentDescription("Настройки").performClick()
            // The user's name in settings shows that the saved user info is being displayed.
            rule.waitForText("Анна Тестова")
            rule.onNodeWithText("Выйти из аккаунта").performClick()
            // Text matching is exact here, so only nodes reading just that word count, and the
            // last one in tree order is tapped to confirm.
            rule.onAllNodesWithText("Выйти").onLast().performClick()
            // Both must hold at once: the stored session is gone and no node carries the Profile
            // description any more.
            rule.await { !AuthRepository(context).isLoggedIn() && rule.onAllNodes(androidx.compose.ui.test.hasContentDescription("Профиль")).fetchSemanticsNodes().isEmpty() }
            rule.waitForText("Войти в аккаунт")
        }
    }

    @Test
    fun theBackgroundCheckNotifiesOnlyWhenUnreadVideosGrow() = runBlocking {
        AppTestSupport.signIn()
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val notifications = shadowOf(manager)
        // Each run builds a fresh worker and calls doWork directly, so no WorkManager scheduling
        // is involved.
        fun runCheck() = runBlocking { TestListenableWorkerBuilder<NotificationCheckWorker>(context).build().doWork() }

        // Checks are off until enabled below, and the worker still reports success without posting
        // anything.
        assertEquals(ListenableWorker.Result.success(), runCheck())
        assertTrue(notifications.allNotifications.isEmpty())

        AppPreferences.getInstance(context).setNotificationCheckEnabled(true)
        assertEquals(ListenableWorker.Result.success(), runCheck())
        // The first enabled run finds new unread videos, and single() fails unless exactly one
        // notification was posted.
        val posted = notifications.allNotifications.single()
        assertEquals("Новое видео на Техника без воды", posted.extras.getString("android.title"))
        // The shadow exposes the intent saved in the PendingIntent, and its video_id extra names
        // the video the notification opens.
        val intent = shadowOf(posted.contentIntent).savedIntent
        assertEquals("00a11ce000000000000000000000000d", intent.getStringExtra("video_id"))

        manager.cancelAll()
        // After cancelAll the shadow's list is empty, and an unread count that has not grown posts
        // nothing new.
        runCheck()
        assertTrue(notifications.allNotifications.isEmpty())

        // Publishing one more video raises the unread count. With two new videos, the title
        // switches to a count instead of the channel name.
        server.publish("00a11ce0000000000000000000000005")
        try {
            runCheck()
            assertEquals("Новых видео: 2", notifications.allNotifications.single().extras.getString("android.title"))
        } finally {
            // Removing the last entry undoes the publish even when the assertion fails, so other
            // tests see the server's list as it was.
            server.notifications.removeAt(server.notifications.lastIndex)
        }
    }
}
