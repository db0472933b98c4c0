/*
 * Posts an article URL to a sharing endpoint on an IO thread, sending a stored key as an OAuth
 * token, and wraps the outcome in a Result. getSharingUrl checks the key, writes a JSON body,
 * reads the status code, then either parses status and sharing_url from a 200 body or turns the
 * error body into a failure. Exceptions thrown along the way are logged and returned as failures
 * instead of propagating.
 */
package me.norderio.fenvinia.data.api

import android.content.Context
import android.util.Log
import io.sentry.android.core.SentryLogcatAdapter
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import me.norderio.fenvinia.data.preferences.AppPreferences
import org.json.JSONObject

/**
 * Keeps no per-request state in fields; the context is used only to reach the preferences
 * instance.
 */
class Yandex300Service(private val context: Context) {

    companion object {
        private const val TAG = "Yandex300Service"
        private const val ENDPOINT = "https://300.ya.ru/api/sharing-url"
    }

    private val preferences = AppPreferences.getInstance(context)

    suspend fun getSharingUrl(articleUrl: String): Result<Yandex300Response> {
        return withContext(Dispatchers.IO) {
            try {
                // The key is read on every call rather than cached in this class.
                val token = preferences.getYandexGPTAPIKey()

                // An empty key fails fast, before any connection is opened, so the disconnect in
                // the inner finally is not reached in that case.
                if (token.isEmpty()) {
                    SentryLogcatAdapter.e(TAG, "API Key is empty")
                    return@withContext Result.failure(Exception("Yandex API ключ не установлен"))
                }

                Log.d(TAG, "Making request to Yandex 300 for URL: $articleUrl")
                Log.d(TAG, "Using API Key: ***")

                val url = URL(ENDPOINT)
                val connection = url.openConnection() as HttpURLConnection

                try {
                    connection.requestMethod = "POST"
                    connection.setRequestProperty("Content-Type", "application/json")
                    connection.setRequestProperty("Authorization", "OAuth $token")
                    connection.doOutput = true
                    connection.doInput = true
                    // Both timeouts are in milliseconds, so connecting and reading each give up
                    // after 10 seconds and throw into the outer catch.
                    connection.connectTimeout = 10000
                    connection.readTimeout = 10000

                    // Отправляем только article_url
                    val requestBody = JSONObject().apply {
                        put("article_url", articleUrl)
                    }

                    Log.d(TAG, "Request body: $requestBody")

                    // Отправляем данные
                    val writer = OutputStreamWriter(connection.outputStream)
                    writer.write(requestBody.toString())
                    writer.flush()
                    writer.close()

                    val responseCode = connection.responseCode
                    Log.d(TAG, "Response code: $responseCode")

                    // Only exactly 200 counts as success; any other code, including other 2xx
                    // codes, takes the error branch.
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        val reader = BufferedReader(InputStreamReader(connection.inputStream))
                        val response = reader.readText()
                        reader.close()

                        Log.d(TAG, "Response: $response")

                        val json = JSONObject(response)
                        val yandexResponse = Yandex300Response(
                            status = json.optString("status", ""),
                            sharingUrl = json.optString("sharing_url", null)
                        )

                        Log.d(TAG, "Parsed response: $yandexResponse")
                        Result.success(yandexResponse)
                    } else {
                        // Трассируем ошибку
                        val errorStream = connection.errorStream ?: connection.inputStream
                        val reader = BufferedReader(InputStreamReader(errorStream))
                        val error = reader.readText()
                        reader.close()

                        SentryLogcatAdapter.e(TAG, "Error response: $error")
                        SentryLogcatAdapter.e(TAG, "Possible reasons:")
                        SentryLogcatAdapter.e(TAG, "  1. Invalid OAuth token")
                        SentryLogcatAdapter.e(TAG, "  2. Yandex 300 may not support Rutube URLs")
                        SentryLogcatAdapter.e(TAG, "  3. API endpoint might have changed")

                        // The message carries the code and the raw body, for example "HTTP 401:
                        // ..." for a rejected token.
                        Result.failure(Exception("HTTP $responseCode: $error"))
                    }
                } finally {
                    // Runs after both branches and after any exception inside the inner try.
                    connection.disconnect()
                }
            } catch (e: Exception) {
                // URL, I/O and JSON parsing errors all end here and are logged before being
                // returned as a failure.
                SentryLogcatAdapter.e(TAG, "Error getting sharing URL", e)
                Result.failure(e)
            }
        }
    }
}
