/*
 * Keeps a login session for rutube in one private SharedPreferences file: a cookie map and user
 * info, each stored as JSON, plus a logged-in flag. getUserInfo turns the saved cookies into a
 * Cookie header and asks the visitor endpoint first, then the profile endpoint. checkAuthValidity
 * chains loadCookies, getUserInfo and saveUserInfo, and logout wipes the preferences along with
 * WebView cookies and storage. Storage and network work runs on Dispatchers.IO, and most failures
 * are logged and turned into an empty or null result instead of being thrown.
 */
package me.norderio.fenvinia.data.auth

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import android.webkit.CookieManager
import android.webkit.WebStorage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import me.norderio.fenvinia.data.models.UserInfo
import okhttp3.OkHttpClient
import okhttp3.Request

class AuthRepository(context: Context) {
    
    private val prefs: SharedPreferences = context.getSharedPreferences("rutube_auth", Context.MODE_PRIVATE)
    
    /**
     * ignoreUnknownKeys lets API responses that carry extra fields still decode into UserInfo, and
     * coerceInputValues lets values that do not fit a property fall back to that property's
     * default where one exists.
     */
    private val json = Json { 
        ignoreUnknownKeys = true
        coerceInputValues = true
    }
    
    private val client = OkHttpClient()
    
    companion object {
        private const val TAG = "AuthRepository"
        private const val KEY_COOKIES = "rutube_cookies"
        private const val KEY_USER_INFO = "rutube_user_info"
        private const val KEY_IS_LOGGED_IN = "is_logged_in"
        private const val VISITOR_URL = "https://rutube.ru/api/v1/accounts/visitor/?client=wdp"
        private const val PROFILE_URL = "https://rutube.ru/multipass/api/accounts/profile/?client=wdp"
    }
    
    /**
     * The whole map is written as a single JSON string, so earlier cookies are replaced, not
     * merged. Because apply() writes asynchronously, the success log only means the write was
     * queued.
     */
    suspend fun saveCookies(cookies: Map<String, String>) = withContext(Dispatchers.IO) {
        try {
            val cookiesJson = json.encodeToString(cookies)
            prefs.edit()
                .putString(KEY_COOKIES, cookiesJson)
                .apply()
            Log.d(TAG, "Cookies saved successfully")
        } catch (e: Exception) {
            Log.e(TAG, "Error saving cookies", e)
        }
    }
    
    /**
     * Returns an empty map both when nothing is saved and when the stored JSON cannot be decoded,
     * so callers cannot tell the two cases apart.
     */
    suspend fun loadCookies(): Map<String, String> = withContext(Dispatchers.IO) {
        try {
            val cookiesJson = prefs.getString(KEY_COOKIES, null) ?: return@withContext emptyMap()
            json.decodeFromString<Map<String, String>>(cookiesJson)
        } catch (e: Exception) {
            Log.e(TAG, "Error loading cookies", e)
            emptyMap()
        }
    }
    
    /**
     * The logged-in flag is set in the same edit as the user info, so isLoggedIn turns true only
     * when a user-info write happens.
     */
    suspend fun saveUserInfo(userInfo: UserInfo) = withContext(Dispatchers.IO) {
        try {
            val userInfoJson = json.encodeToString(userInfo)
            prefs.edit()
                .putString(KEY_USER_INFO, userInfoJson)
                .putBoolean(KEY_IS_LOGGED_IN, true)
                .apply()
            Log.d(TAG, "User info saved: ${userInfo.name} (ID: ${userInfo.id})")
        } catch (e: Exception) {
            Log.e(TAG, "Error saving user info", e)
        }
    }
    
    suspend fun loadUserInfo(): UserInfo? = withContext(Dispatchers.IO) {
        try {
            val userInfoJson = prefs.getString(KEY_USER_INFO, null) ?: return@withContext null
            json.decodeFromString<UserInfo>(userInfoJson)
        } catch (e: Exception) {
            Log.e(TAG, "Error loading user info", e)
            null
        }
    }
    
    /**
     * Reads only the stored flag without any network check. It can stay true after the cookies
     * have expired, so checkAuthValidity is the call that tests them against the server.
     */
    fun isLoggedIn(): Boolean {
        return prefs.getBoolean(KEY_IS_LOGGED_IN, false)
    }
    
    suspend fun getUserInfo(cookies: Map<String, String>): UserInfo? = withContext(Dispatchers.IO) {
        if (cookies.isEmpty()) {
            Log.w(TAG, "No cookies available for API request")
            return@withContext null
        }
        
        // For example, {a=1, b=2} becomes "a=1; b=2", in the map's iteration order.
        val cookieHeader = cookies.entries.joinToString("; ") { 
            "${it.key}=${it.value}" 
        }
        
        try {
            val request = Request.Builder()
                .url(VISITOR_URL)
                .header("Cookie", cookieHeader)
                .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36")
                .header("Accept", "application/json")
                .header("Referer", "https://rutube.ru/")
                .header("Origin", "https://rutube.ru")
                .header("X-Requested-With", "XMLHttpRequest")
                .build()
            
            // execute() blocks the thread, which is acceptable here because the coroutine runs on
            // Dispatchers.IO. use() closes the response on every path, including the early return.
            client.newCall(request).execute().use { response ->
                Log.d(TAG, "API Response from $VISITOR_URL: ${response.code}")
                if (response.isSuccessful) {
                    val responseBody = response.body?.string()
                    Log.d(TAG, "Response body: $responseBody")
                    
                    if (responseBody != null) {
                        // A decode failure throws, is caught below, and control moves on to the
                        // profile endpoint.
                        val userInfo = json.decodeFromString<UserInfo>(responseBody)
                        
                        // A non-positive id is treated as no signed-in account, so the code falls
                        // through to the second endpoint.
                        if (userInfo.id > 0) {
                            return@withContext userInfo
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error getting user info from $VISITOR_URL", e)
        }
        
        try {
            val request = Request.Builder()
                .url(PROFILE_URL)
                .header("Cookie", cookieHeader)
                .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36")
                .header("Accept", "application/json")
                .build()
            
            // Unlike the first attempt, any successful response body that decodes is returned
            // without an id check.
            client.newCall(request).execute().use { response ->
                Log.d(TAG, "API Response from $PROFILE_URL: ${response.code}")
                if (response.isSuccessful) {
                    val responseBody = response.body?.string()
                    Log.d(TAG, "Response body: $responseBody")
                    
                    if (responseBody != null) {
                        val userInfo = json.decodeFromString<UserInfo>(responseBody)
                        return@withContext userInfo
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error getting user info from $PROFILE_URL", e)
        }
        
        // Reached only when neither endpoint produced a result.
        null
    }
    
    /**
     * On success this refreshes the stored user info. On failure it changes nothing, so the saved
     * flag and data remain as they were.
     */
    suspend fun checkAuthValidity(): Boolean = withContext(Dispatchers.IO) {
        val cookies = loadCookies()
        if (cookies.isEmpty()) return@withContext false
        
        val userInfo = getUserInfo(cookies)
        if (userInfo != null) {
            saveUserInfo(userInfo)
            return@withContext true
        }
        
        return@withContext false
    }
    
    suspend fun logout() = withContext(Dispatchers.IO) {
        // clear() removes every key in this preferences file, including cookies, user info and the
        // login flag.
        prefs.edit().clear().apply()
        try {
            val cookieManager = CookieManager.getInstance()
            // A null callback means the result of the removal is not reported. flush() then pushes
            // the cookie change to persistent storage.
            cookieManager.removeAllCookies(null)
            cookieManager.flush()
            
            WebStorage.getInstance().deleteAllData()
            
            Log.d(TAG, "WebView cookies and storage cleared")
        } catch (e: Exception) {
            Log.e(TAG, "Error clearing WebView cookies", e)
        }
        Log.d(TAG, "Logged out successfully (full clear)")
    }
}
