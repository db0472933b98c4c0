/*
 * Drives the app's network clients under Robolectric against the local HTTPS server that
 * StandIn.start() runs. Each test checks both what the clients return and the exact requests they
 * send, read back from server.requests. Cookies saved through AuthRepository and the key saved in
 * AppPreferences decide which replies come back. The server refuses account paths without its
 * session cookie and refuses the summary host without its key.
 */
package me.norderio.fenvinia.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import me.norderio.fenvinia.data.api.RutubeApiService
import me.norderio.fenvinia.data.api.Yandex300Service
import me.norderio.fenvinia.data.auth.AuthRepository
import me.norderio.fenvinia.data.download.M3U8Parser
import me.norderio.fenvinia.data.download.VideoQuality
import me.norderio.fenvinia.data.preferences.AppPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StandIn

/** Rules of the app's own clients that need the network, run against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class NetworkRulesTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * start() hands back the same running server on every call, so all tests share one request
     * log; it is emptied before each test so request assertions see only that test's calls.
     */
    private val server = StandIn.start()

    @Before
    fun clearLog() = server.requests.clear()

    @Test
    fun feedFallsBackToTheNextSlugOnlyWhenTheFeedIsMissing() = runBlocking {
        val api = RutubeApiService(context)
        val feed = api.getFeed().getOrThrow()
        assertEquals("new_main_page", feed.result?.feed?.slug)
        // The paths show the order: main_page is tried first and answers 404, and only then is
        // new_main_page, the slug the server holds, requested.
        assertEquals(listOf("main_page", "new_main_page"), server.requests.map { it.path.substringAfterLast("feed/") })

        server.requests.clear()
        assertTrue(api.getFeed("nowhere").isSuccess)
        // A slug the caller gives is tried ahead of the same defaults, so a missing one still ends
        // in success.
        assertEquals(listOf("nowhere", "main_page", "new_main_page"), server.requests.map { it.path.substringAfterLast("feed/") })
    }

    @Test
    fun resourceVideosSkipBannersUnwrapHistoryAndSwallowBadPages() = runBlocking {
        val api = RutubeApiService(context)
        assertTrue(api.getResourceVideos("https://rutube.ru/api/feeds/banner/?id=13").getOrThrow().results.isEmpty())
        // A banner URL gives an empty page without touching the network.
        assertTrue(server.requests.isEmpty())
        val page = api.getResourceVideos("https://rutube.ru/api/feeds/resource/?id=11&client=wdp").getOrThrow()
        assertEquals("Борщ за 30 минут", page.results.first().title)
        assertEquals(8, page.results.size)
        // An unknown path answers 404, which comes back as an empty page rather than a failure.
        assertTrue(api.getResourceVideos("https://rutube.ru/no/such/list/").getOrThrow().results.isEmpty())
        // history needs the session: without it the refusal decodes to an empty page
        assertTrue(api.getResourceVideos("https://rutube.ru/api/video/history/?client=wdp").getOrThrow().results.isEmpty())
        AuthRepository(context).saveCookies(mapOf("sessionid" to "standin-session-7f3a"))
        val history = RutubeApiService(context).getResourceVideos("https://rutube.ru/api/video/history/?client=wdp").getOrThrow()
        // The server lists history newest first, so the last title is the earliest entry it holds.
        assertEquals("Сплав по Чусовой", history.results.last().title)
    }

    @Test
    fun userInfoFallsBackFromVisitorToProfileAndValidityNeedsCookies() = runBlocking {
        val auth = AuthRepository(context)
        // With no cookies saved this is false, and the path list checked below shows that it sent
        // no request.
        assertFalse(auth.checkAuthValidity())
        val user = auth.getUserInfo(mapOf("mp_session" to "standin-multipass-51c2"))
        assertEquals("Анна Тестова", user?.name)
        // The visitor path refuses a cookie that carries only multipass, so the client falls back
        // to the profile path, which accepts it.
        assertEquals(listOf("/api/v1/accounts/visitor/", "/multipass/api/accounts/profile/"), server.requests.map { it.path })
        // A cookie that neither path knows gets two refusals and gives null.
        assertEquals(null, auth.getUserInfo(mapOf("sessionid" to "wrong")))

        auth.saveCookies(mapOf("sessionid" to "standin-session-7f3a"))
        assertTrue(auth.checkAuthValidity())
        assertEquals(1001L, auth.loadUserInfo()?.id)
        assertTrue(auth.isLoggedIn())
    }

    @Test
    fun playlistParserPicksTheClosestVariantAtOrBelowTheWantedHeight() = runBlocking {
        val master = "https://bl.rutube.ru/hls/00a11ce0000000000000000000000001/master.m3u8"
        val segments = M3U8Parser.parsePlaylist(master, VideoQuality.QUALITY_480P)
        // No 480 variant is offered; of 240 and 360, the closest at or below 480 is 360.
        assertTrue(segments.isNotEmpty() && segments.all { it.contains("/360_") && it.endsWith(".ts") })
        assertTrue(M3U8Parser.parsePlaylist(master, VideoQuality.QUALITY_240P).all { it.contains("/240_") })
        // no wish: the variant with the highest bandwidth
        assertTrue(M3U8Parser.parsePlaylist(master).all { it.contains("/360_") })
    }

    @Test
    fun summaryNeedsTheKey() = runBlocking {
        val service = Yandex300Service(context)
        val prefs = AppPreferences.getInstance(context)
        prefs.setYandexGPTAPIKey("")
        assertEquals("Yandex API ключ не установлен", service.getSharingUrl("https://rutube.ru/video/x/").exceptionOrNull()?.message)
        // An empty key fails before any request is made.
        assertTrue(server.requests.isEmpty())
        prefs.setYandexGPTAPIKey("wrong")
        // A wrong key does reach the server, and the server's 401 becomes the failure's message.
        assertTrue(service.getSharingUrl("https://rutube.ru/video/x/").exceptionOrNull()!!.message!!.startsWith("HTTP 401"))
        prefs.setYandexGPTAPIKey("standin-yandex-key")
        assertTrue(service.getSharingUrl("https://rutube.ru/video/x/").getOrThrow().sharingUrl!!.startsWith("https://300.ya.ru/s/"))
    }
}
