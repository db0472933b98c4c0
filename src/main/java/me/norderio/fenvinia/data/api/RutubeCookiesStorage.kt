/*
 * Supplies saved sign-in cookies to Ktor's cookie plugin, but only for requests to rutube.ru and
 * its subdomains. get reads the name-value map from AuthRepository on first use and caches it. The
 * mutex serializes these reads. invalidateCache, close or the companion's invalidateAllCaches
 * clears the cache, so the next request reloads from storage. Cookies that responses try to set
 * are discarded.
 */
package me.norderio.fenvinia.data.api

import android.content.Context
import android.util.Log

import io.ktor.client.plugins.cookies.CookiesStorage
import io.ktor.http.Cookie
import io.ktor.http.Url
import io.ktor.util.date.GMTDate

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import me.norderio.fenvinia.data.auth.AuthRepository

/**
 * Custom CookiesStorage for Ktor that loads cookies from AuthRepository.
 * This allows Ktor requests to automatically include RUTUBE auth cookies.
 */
class RutubeCookiesStorage(private val context: Context) : CookiesStorage {
    private val authRepository = AuthRepository(context)
    private var cachedCookies: Map<String, String>? = null
    private val mutex = Mutex()

    init {
        instances.add(this)
    }

    companion object {
        /**
         * Every constructed instance is added here so that invalidateAllCaches reaches all of
         * them.
         */
        private val instances = mutableSetOf<RutubeCookiesStorage>()

        fun invalidateAllCaches() {
            instances.forEach { it.invalidateCache() }
            Log.d("RutubeCookiesStorage", "Invalidated ${instances.size} cookie caches")
        }
    }

    override suspend fun get(requestUrl: Url): List<Cookie> = mutex.withLock {
        // Lowercasing makes the check case-insensitive. For example, "M.RuTube.ru" passes, while
        // "notrutube.ru" fails because a leading dot is required.
        val host = requestUrl.host.lowercase()

        // Only add RUTUBE cookies
        if (!host.endsWith(".rutube.ru") && host != "rutube.ru") {
            return@withLock emptyList()
        }

        // Lazy load cookies from AuthRepository
        if (cachedCookies == null) {
            // A non-null result, even an empty map, is reused until invalidated, and only null
            // causes a reload on the next call.
            cachedCookies = authRepository.loadCookies()
        }

        val cookies = cachedCookies ?: emptyMap()

        // Every call builds fresh Cookie objects with an expiry one year after the current time
        // and a fixed ".rutube.ru" domain and "/" path.
        return cookies.map { (name, value) ->
            Cookie(
                name = name,
                value = value,
                expires = GMTDate(System.currentTimeMillis() + 365L * 24 * 60 * 60 * 1000),
                domain = ".rutube.ru",
                path = "/"
            )
        }.also {
            if (it.isNotEmpty()) {
                Log.d("RutubeCookiesStorage", "Sending ${it.size} cookies to $host")
            }
        }
    }

    override suspend fun addCookie(requestUrl: Url, cookie: Cookie) {
        // Incoming cookies are not stored
    }

    override fun close() {
        cachedCookies = null
    }

    /**
     * Call this after the stored cookies change, so the next get reads them again.
     */
    fun invalidateCache() {
        cachedCookies = null
    }
}
