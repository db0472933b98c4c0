package me.norderio.fenvinia.data.api

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.cookies.HttpCookies
import io.ktor.serialization.kotlinx.json.json
import io.sentry.android.core.SentryLogcatAdapter
import java.net.InetSocketAddress
import java.net.Proxy
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.serializer
import okhttp3.Credentials

/**
 * Without a Context there are no preferences and no cookie storage, so the client goes direct and
 * keeps no cookies.
 */
class RutubeApiService(private val appContext: Context? = null) {

    private val client: HttpClient

    private val cookiesStorage = appContext?.let { RutubeCookiesStorage(it) }

    /**
     * Ignores unknown keys and coerces nulls or unknown enum values to property defaults, so extra
     * or changed server fields don't fail decoding.
     */
    private val jsonParser = Json {
        ignoreUnknownKeys = true
        coerceInputValues = true
        isLenient = true
    }

    init {
        val preferences: SharedPreferences? = appContext?.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
        val proxyType = preferences?.getString("proxy_type", "none") ?: "none"
        client = if (proxyType == "zaborona" || proxyType == "custom") {
            // SOCKS5 proxy: either the preset "zaborona" server or a user-defined one
            val host = if (proxyType == "zaborona") "socks0.zaborona.help"
            else preferences?.getString("custom_proxy_host", "") ?: ""
            val port = if (proxyType == "zaborona") 1488
            else preferences?.getInt("custom_proxy_port", 0) ?: 0
            val un = preferences?.getString("proxy_username", "") ?: ""
            val pw = preferences?.getString("proxy_password", "") ?: ""
            // A blank host or a port of 0 or less falls back to a direct client, logged as a
            // warning.
            if (host.isNotBlank() && port > 0) {
                // Logs only whether credentials are present, never the credentials themselves.
                Log.d(TAG, "Using SOCKS5 proxy: $host:$port (auth: ${if (un.isNotEmpty()) "yes" else "no"})")
                HttpClient(OkHttp) {
                    install(ContentNegotiation) { json(jsonParser) }
                    cookiesStorage?.let { storage ->
                        install(HttpCookies) { this.storage = storage }
                    }
                    engine {
                        config {
                            // The 30-second timeouts apply only when a proxy is in use; the other
                            // clients keep engine defaults.
                            connectTimeout(30, TimeUnit.SECONDS)
                            readTimeout(30, TimeUnit.SECONDS)
                            writeTimeout(30, TimeUnit.SECONDS)
                        }
                        // The address is left unresolved here, so building the client does no DNS
                        // lookup.
                        proxy = Proxy(Proxy.Type.SOCKS, InetSocketAddress.createUnresolved(host, port))
                        // Proxy auth is set up only when both username and password are non-empty.
                        if (un.isNotEmpty() && pw.isNotEmpty()) {
                            preconfigured = preconfigured?.newBuilder()?.proxyAuthenticator { _, response ->
                                response.request.newBuilder()
                                    .header("Proxy-Authorization", Credentials.basic(un, pw))
                                    .build()
                            }?.build() ?: preconfigured
                        }
                    }
                }
            } else {
                SentryLogcatAdapter.w(TAG, "Proxy configuration invalid: host=$host, port=$port")
                HttpClient(OkHttp) {
                    install(ContentNegotiation) { json(jsonParser) }
                    cookiesStorage?.let { storage ->
                        install(HttpCookies) { this.storage = storage }
                    }
                }
            }
        } else {
            HttpClient(OkHttp) {
                install(ContentNegotiation) { json(jsonParser) }
                cookiesStorage?.let { storage ->
                    install(HttpCookies) { this.storage = storage }
                }
            }
        }
    }

    // Takes "detail", then "error", then "message" from a JSON object body; null if none or not parseable
    private fun extractApiMessage(text: String): String? {
        return runCatching {
            val element = jsonParser.parseToJsonElement(text)
            if (element is JsonObject) {
                val detail = element["detail"]?.jsonPrimitive?.contentOrNull
                val error = element["error"]?.jsonPrimitive?.contentOrNull
                val message = element["message"]?.jsonPrimitive?.contentOrNull
                detail ?: error ?: message
            } else {
                null
            }
        }.getOrNull()
    }

    /**
     * Any decode failure becomes an IllegalStateException that carries the operation name, the
     * server's own message if present, and the start of the body.
     */
    private inline fun <reified T> decodeOrThrow(operation: String, text: String): T {
        try {
            return jsonParser.decodeFromString(jsonParser.serializersModule.serializer<T>(), text)
        } catch (e: Exception) {
            val apiMessage = extractApiMessage(text)
            // Newlines are flattened to keep the message on one line; a 1,000-char body keeps only
            // its first 220 chars.
            val snippet = text.replace("\n", " ").take(220)
            val messagePart = apiMessage?.let { "Сообщение: $it. " } ?: ""
            throw IllegalStateException(
                "$operation: не удалось разобрать ответ сервера. ${messagePart}Ответ: $snippet",
                e
            )
        }
    }

    companion object {
        private const val API_URL = "https://rutube.ru/api"

        private const val BASE_URL = "https://rutube.ru/pangolin/api/web"

        private const val TAG = "RutubeApiService"

        private const val V2 = "https://rutube.ru/pangolin/api/web/v2"

        private const val V3 = "https://rutube.ru/pangolin/api/web/v3"
    }
}
