package me.norderio.fenvinia

import android.content.Context
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import me.norderio.fenvinia.data.auth.AuthRepository
import me.norderio.fenvinia.data.download.DownloadDatabase
import me.norderio.fenvinia.data.download.VideoDownloadManager
import me.norderio.fenvinia.data.models.UserInfo
import me.norderio.fenvinia.data.preferences.AppPreferences
import me.norderio.fenvinia.ui.state.PlayerState

/** Helpers the app tests share. */
object AppTestSupport {
    val context: Context get() = ApplicationProvider.getApplicationContext()

    /** Robolectric makes a new Application for each test; the app's singletons must follow it. */
    fun resetSingletons() {
        PlayerState.close()
        listOf(AppPreferences::class.java, VideoDownloadManager::class.java, DownloadDatabase::class.java).forEach { type ->
            type.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        }
    }

    /** Signs in the way the app stores a finished sign-in: the site's cookies and the user. */
    fun signIn() = runBlocking {
        AuthRepository(context).saveCookies(mapOf("sessionid" to "standin-session-7f3a"))
        AuthRepository(context).saveUserInfo(UserInfo(1001, "Анна Тестова"))
    }

    fun ComposeTestRule.waitForText(text: String, timeoutMs: Long = 15_000) =
        waitUntil(timeoutMs) { onAllNodes(hasText(text, substring = true), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

    fun ComposeTestRule.waitForDescription(text: String, timeoutMs: Long = 15_000) =
        waitUntil(timeoutMs) { onAllNodes(hasContentDescription(text), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

    /** Lets the app's disclaimer through, as a user does on the first start. */
    fun acceptDisclaimer() {
        context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE).edit().putBoolean("disclaimer_shown", true).commit()
    }
}
