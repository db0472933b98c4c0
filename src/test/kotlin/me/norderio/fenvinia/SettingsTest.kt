/*
 * Drives the settings screen and the parts it controls: preferences, the notification worker, the
 * proxy, developer tools, log export, subtitle display, donations, themes and device
 * authorization. openSettings launches the activity and opens the settings tab, and tap reaches
 * rows that may lie below the fold. The proxy test stops Compose's automatic clock and steps the
 * looper and the clock by hand while its dialog is open. After that it checks that API clients
 * built later go through the saved proxy.
 */
package me.norderio.fenvinia

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import java.io.File
import java.time.Duration
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import me.norderio.fenvinia.AppTestSupport.await
import me.norderio.fenvinia.AppTestSupport.context
import me.norderio.fenvinia.AppTestSupport.waitForText
import me.norderio.fenvinia.data.api.RutubeApiService
import me.norderio.fenvinia.data.preferences.AppPreferences
import me.norderio.fenvinia.service.NotificationCheckWorker
import me.norderio.fenvinia.ui.theme.colorSchemeFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.Socks5Proxy
import stubs.StandIn

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h3200dp")
class SettingsTest {
    private val server = StandIn.start()

    @get:Rule
    val rule = createEmptyComposeRule()

    @Before
    fun setUp() {
        AppTestSupport.resetSingletons()
        AppTestSupport.acceptDisclaimer()
    }

    /**
     * A getter rather than a stored value, so the instance is fetched after resetSingletons in
     * setUp and not while the test class is being constructed.
     */
    private val prefs get() = AppPreferences.getInstance(context)

    private fun openSettings(): ActivityScenario<MainActivity> =
        ActivityScenario.launch<MainActivity>(Intent(context, MainActivity::class.java)).also {
            rule.onNodeWithContentDescription("Настройки").performClick()
            rule.waitForText("Скорость воспроизведения")
        }

    private fun scrollTo(text: String) {
        rule.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText(text))
    }

    private fun tap(text: String) {
        // Rows that are not yet composed are scrolled into the first scrollable container; rows
        // already in the tree are left where they are.
        if (rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty()) scrollTo(text)
        // The click action is invoked directly, so the row does not need to be in a touchable
        // position.
        rule.onNodeWithText(text).performSemanticsAction(SemanticsActions.OnClick)
    }

    @Test
    fun itemsChangeTheirPreferencesAndRows() {
        AppTestSupport.signIn()
        openSettings().use {
            rule.onNodeWithText("Автовоспроизведение").performClick()
            rule.await { !prefs.autoPlay.value }
            rule.onNodeWithText("Скорость воспроизведения").performClick()
            rule.onNodeWithText("1.5x").performClick()
            rule.waitForText("1.5x")
            assertEquals(1.5f, prefs.playbackSpeed.value)
            rule.onNodeWithText("Тема оформления").performClick()
            rule.onNodeWithText("Тёмная").performClick()
            assertEquals("dark", prefs.themeMode.value)
            // «Уведомления» go off first, so the scheduled work's own first run posts nothing either
            tap("Показывать уведомления о новых видео")
            rule.await { !prefs.notificationsEnabled.value }
            tap("Проверка новых видео")
            // Turning on the check must enqueue the unique work named notification_check_work.
            rule.await { WorkManager.getInstance(context).getWorkInfosForUniqueWork("notification_check_work").get().isNotEmpty() }
            val posted = shadowOf(context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            // Builds the worker directly and awaits doWork, so each check runs at once instead of
            // waiting for the schedule.
            fun runCheck() = runBlocking { TestListenableWorkerBuilder<NotificationCheckWorker>(context).build().doWork() }
            runCheck()
            assertTrue(posted.allNotifications.isEmpty())
            tap("Показывать уведомления о новых видео")
            rule.await { prefs.notificationsEnabled.value }
            runCheck()
            // With notifications on again, one check posts exactly one notification.
            assertEquals(1, posted.allNotifications.size)
            rule.onNodeWithText("Иконка приложения").performClick()
            rule.onNodeWithText("Альтернативная").performClick()
            rule.waitForText("Альтернативная")
        }
    }

    @Test
    fun theCustomProxyCarriesTheNextClientsRequests() {
        // The proxy requires the given credentials and sends every connection on to the local
        // server's port, whatever host was asked for.
        val custom = Socks5Proxy("anna" to "s3cret") { InetSocketAddress(InetAddress.getLoopbackAddress(), server.port) }
        openSettings().use {
            // text fields in a dialog never let Compose idle here: the clocks are moved by hand
            rule.mainClock.autoAdvance = false
            // Each step moves the main looper and the Compose clock 50 ms ten times, so 500 ms per
            // step.
            fun step() = repeat(10) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
                rule.mainClock.advanceTimeBy(50)
            }
            // At most 20 steps, about 10 s; it returns quietly if the condition never holds, and
            // the next assertion fails instead.
            fun stepUntil(condition: () -> Boolean) {
                for (wait in 1..20) {
                    step()
                    if (condition()) return
                }
            }
            fun shown(text: String) = rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
            fun enter(port: String) {
                tap("SOCKS5 прокси")
                stepUntil { shown("Свой сервер") }
                rule.onNodeWithText("Свой сервер").performSemanticsAction(SemanticsActions.OnClick)
                // The custom-server form is ready once there are at least two text fields: host
                // first, then port.
                stepUntil { rule.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().size > 1 }
                rule.onAllNodes(hasSetTextAction())[0].performTextInput("127.0.0.1")
                rule.onAllNodes(hasSetTextAction())[1].performTextInput(port)
                stepUntil { shown(port) }
            }
            // 99999 is above the largest port, 65535, so Save stays disabled.
            enter("99999")
            rule.onNodeWithText("Сохранить").assertIsNotEnabled()
            rule.onNodeWithText("Отмена").performSemanticsAction(SemanticsActions.OnClick)
            stepUntil { !shown("Свой сервер") }
            enter("${custom.port}")
            rule.onNodeWithText("Сохранить").assertIsEnabled().performSemanticsAction(SemanticsActions.OnClick)
            stepUntil { !shown("Свой сервер") }
            // Automatic clock advance is turned back on before waitForText, because that wait
            // depends on the clock moving.
            rule.mainClock.autoAdvance = true
            rule.waitForText("127.0.0.1:${custom.port}")
        }
        // the proxy takes its own login only
        assertTrue(runBlocking { RutubeApiService(context).getFeed() }.isFailure)
        AppPreferences.getInstance(context).setProxyUsername("anna")
        AppPreferences.getInstance(context).setProxyPassword("s3cret")
        assertTrue(runBlocking { RutubeApiService(context).getFeed() }.isSuccess)
        // The proxy recorded the host name the client asked for.
        assertTrue(custom.connects.contains("rutube.ru"))
        custom.close()
    }

    @Test
    fun toolsAboutUpdatesLogsDeveloperToolsSubtitlesAndDonate() {
        AppTestSupport.signIn()
        openSettings().use {
            scrollTo("Версия")
            // Ten taps on the version row turn on developer mode, and the developer tools used
            // below appear.
            repeat(10) { rule.onNodeWithText("Версия").performSemanticsAction(SemanticsActions.OnClick) }
            rule.waitForText("Режим разработчика активирован")
            tap("Тестовое системное уведомление")
            rule.await { shadowOf(context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications.isNotEmpty() }
            rule.onNodeWithText("Скопировать последнюю ошибку API").performClick()
            rule.waitForText("Нет сохранённых ошибок")

            tap("Проверить обновления")
            rule.waitForText("Доступно обновление: 0.0.7b")

            tap("Экспорт логов")
            tap("Экспортировать")
            rule.waitForText("Архив логов создан")
            // The export writes a .zip file into the logs_export folder under the cache directory.
            assertTrue(File(context.cacheDir, "logs_export").listFiles()!!.any { it.name.endsWith(".zip") })

            tap("Настройки отображения")
            rule.onNodeWithText("Размер шрифта").performClick()
            rule.onNodeWithText("20 sp").performClick()
            assertEquals(20, prefs.getSubtitleFontSize())
            rule.onNodeWithText("Сбросить настройки").performClick()
            // Resetting brings the font size back from 20 to 16.
            assertEquals(16, prefs.getSubtitleFontSize())
            rule.onAllNodesWithContentDescription("Назад").onLast().performClick()

            tap("Помочь приложению")
            rule.waitForText("поддержать развитие Fenvinia и увидеть список")
        }
    }

    @Test
    fun themesMapToSchemesAndADeviceCodeIsAuthorized() = runBlocking {
        // amoled uses a black background even when the system is light.
        assertEquals(Color.Black, colorSchemeFor("amoled", systemDark = false).background)
        // system follows systemDark, while explicit dark and light ignore it, which is why dark
        // with false and light with true can be compared against system.
        assertEquals(colorSchemeFor("dark", false).background, colorSchemeFor("system", systemDark = true).background)
        assertEquals(colorSchemeFor("light", true).background, colorSchemeFor("system", systemDark = false).background)

        AppTestSupport.signIn()
        assertTrue(RutubeApiService(context).authorizeDevice("QWER-7788").isSuccess)
        // The server records each authorized code, so this shows exactly one call carrying the
        // given code.
        assertEquals(listOf("QWER-7788"), server.authorizedCodes.toList())
    }
}
