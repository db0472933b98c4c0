/*
 * Shows the site's web login page in a WebView and waits until the user has signed in there, then
 * copies the login cookies into the app. Cookies for the main domain and the multipass subdomain
 * are read from the shared CookieManager and merged by getCookies. They are checked with
 * AuthRepository.getUserInfo and, if a user comes back, stored with the user info before the
 * activity closes. A login can be found in two ways: a loop that checks every few seconds, and the
 * "Я вошёл" button. Both report progress through the same status callbacks, which drive the
 * button's spinner, and authRepository must be set in onCreate before either runs.
 */
package me.norderio.fenvinia.ui.screens

import android.os.Bundle
import android.util.Log
import android.webkit.CookieManager
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import me.norderio.fenvinia.data.auth.AuthRepository
import me.norderio.fenvinia.ui.theme.FenviniaTheme

class LoginWebViewActivity : ComponentActivity() {
    /**
     * Set in onCreate before setContent, so the composable and both login checks can use it.
     */
    private lateinit var authRepository: AuthRepository

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        authRepository = AuthRepository(this)

        setContent {
            FenviniaTheme {
                // Going back and a successful login both just close the activity, and the saved
                // cookies are what tell the two apart.
                LoginWebViewScreen(
                    onBack = { finish() },
                    onLoginSuccess = { finish() }
                )
            }
        }
    }

    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    fun LoginWebViewScreen(onBack: () -> Unit, onLoginSuccess: () -> Unit) {
        val context = LocalContext.current
        val coroutineScope = rememberCoroutineScope()
        val snackbarHostState = remember { SnackbarHostState() }
        // Holds the WebView built by the AndroidView factory. It stays null until the factory
        // runs, and that change is what starts the auto-check effect.
        val webViewRef = remember { mutableStateOf<WebView?>(null) }
        val showWebView = remember { mutableStateOf(true) }
        // True while either login path shows a non-null status message. It disables the button and
        // makes the auto loop skip a round while a manual check is running.
        val isCheckingLogin = remember { mutableStateOf(false) }
        val loginStatus = remember { mutableStateOf<String?>(null) }
        // Cleared on success by either path, which stops the loop and keys a restart of the effect
        // that then does nothing.
        val autoCheckEnabled = remember { mutableStateOf(true) }

        // Автоматическая проверка авторизации
        LaunchedEffect(webViewRef.value, autoCheckEnabled.value) {
            // The effect restarts whenever the WebView reference or the flag changes. Its first
            // useful run comes once the factory has stored the WebView.
            if (webViewRef.value != null && autoCheckEnabled.value) {
                // Ждем немного перед первой проверкой
                delay(5000)
                
                // Each round takes about 6.5 s plus the network call: 5 s of delay here and 1.5 s
                // inside handleLoginDetected. The first request goes out about 6.5 s after the
                // page appears.
                while (autoCheckEnabled.value) {
                    // The checks in this loop run one after another, so a true flag here can only
                    // come from a manual check still running.
                    if (!isCheckingLogin.value && autoCheckEnabled.value) {
                        Log.d("LoginWebViewActivity", "Auto-checking login status...")
                        // Failures are only logged, because finding no login yet is the normal
                        // state until the user signs in. The loop keeps going.
                        handleLoginDetected(
                            webViewRef.value,
                            onStatusChange = { msg ->
                                loginStatus.value = msg
                                isCheckingLogin.value = msg != null
                            },
                            onSuccess = {
                                autoCheckEnabled.value = false
                                onLoginSuccess()
                            },
                            onError = { error ->
                                Log.d("LoginWebViewActivity", "Auto-check failed (expected): $error")
                                // Продолжаем попытки
                            }
                        )
                    }
                    
                    // Ждем 5 секунд перед следующей проверкой
                    if (autoCheckEnabled.value) {
                        delay(5000)
                    } else {
                        break
                    }
                }
            }
        }
        
        Scaffold(
            topBar = {
                TopAppBar(
                    title = { Text("Вход в аккаунт") },
                    navigationIcon = {
                        IconButton(onClick = onBack) {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад")
                        }
                    },
                    actions = {
                        IconButton(onClick = { webViewRef.value?.reload() }) {
                            Icon(Icons.Filled.Refresh, contentDescription = "Обновить")
                        }
                    }
                )
            },
            bottomBar = {
                Button(
                    onClick = {
                        coroutineScope.launch {
                            // Runs in the composition's coroutine scope, so it is cancelled if the
                            // screen leaves composition. Its errors are shown in the snackbar,
                            // while the auto loop's errors are only logged.
                            extractCookiesManually(
                                webViewRef.value,
                                onStatusChange = { msg ->
                                    loginStatus.value = msg
                                    isCheckingLogin.value = msg != null
                                },
                                onSuccess = {
                                    autoCheckEnabled.value = false
                                    onLoginSuccess()
                                },
                                onError = { error ->
                                    coroutineScope.launch { snackbarHostState.showSnackbar(error) }
                                }
                            )
                        }
                    },
                    enabled = !isCheckingLogin.value,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(16.dp)
                ) {
                    // Any non-null status from either path swaps the label for a spinner.
                    if (isCheckingLogin.value) {
                        CircularProgressIndicator(modifier = Modifier.size(20.dp))
                    } else {
                        Text("Я вошёл")
                    }
                }
            },
            snackbarHost = { SnackbarHost(snackbarHostState) }
        ) { innerPadding ->
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(innerPadding)
            ) {
                if (showWebView.value) {
                    AndroidView(
                        factory = {
                            WebView(context).apply {
                                // The login page needs JavaScript and DOM storage to work.
                                settings.javaScriptEnabled = true
                                settings.domStorageEnabled = true
                                CookieManager.getInstance().setAcceptCookie(true)
                                // Third-party cookies are allowed only for this WebView. Login
                                // cookies set by another domain during the sign-in flow can then
                                // be stored.
                                CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)
                                // A plain WebViewClient keeps link navigation inside this WebView
                                // rather than passing it to an external browser.
                                webViewClient = WebViewClient()
                                loadUrl("https://rutube.ru/")
                                // Storing the reference here triggers recomposition and starts the
                                // auto-check effect.
                                webViewRef.value = this
                            }
                        },
                        modifier = Modifier.fillMaxSize()
                    )
                }
            }
        }
    }

    /**
     * The WebView is used only as a null guard, and cookies come from the process-wide
     * CookieManager. Returns name-to-value pairs from both domains, or an empty map when there is
     * no WebView or no cookies.
     */
    private suspend fun getCookies(webView: WebView?): Map<String, String> {
        if (webView == null) return emptyMap()
        
        val cookieManager = CookieManager.getInstance()
        // getCookie gives a "a=1; b=2" string or null. Null becomes "", which splits into one
        // empty piece and adds no entry.
        val cookieString = cookieManager.getCookie("https://rutube.ru") ?: ""
        val cookies = mutableMapOf<String, String>()
        
        // The limit of 2 keeps any '=' inside the value, so "jwt=x=y" yields key "jwt" with value
        // "x=y". Pieces without '=' are dropped.
        cookieString.split(";").forEach { cookie ->
            val parts = cookie.trim().split("=", limit = 2)
            if (parts.size == 2) {
                cookies[parts[0]] = parts[1]
                Log.d("LoginWebViewActivity", "Cookie: ${parts[0]}")
            }
        }
        
        // Также пробуем получить cookies с multipass поддомена
        val multipassCookieString = cookieManager.getCookie("https://multipass.rutube.ru") ?: ""
        // Read after the main domain, so a cookie with the same name here replaces the earlier
        // value.
        multipassCookieString.split(";").forEach { cookie ->
            val parts = cookie.trim().split("=", limit = 2)
            if (parts.size == 2) {
                cookies[parts[0]] = parts[1]
                Log.d("LoginWebViewActivity", "Multipass Cookie: ${parts[0]}")
            }
        }
        
        // Логируем наличие каждой cookie авторизации
        val authCookies = listOf("jwt", "psid2", "refreshToken", "csrftoken")
        // Only cookie names are logged, never their values.
        authCookies.forEach { name ->
            if (cookies.containsKey(name)) {
                Log.d("LoginWebViewActivity", "✓ Found auth cookie: $name")
            } else {
                Log.d("LoginWebViewActivity", "✗ Missing auth cookie: $name")
            }
        }
        
        return cookies
    }
    
    /**
     * Used by the auto loop. After a 1.5 s pause it stops early on an empty cookie map without a
     * network call. Otherwise it asks getUserInfo and saves cookies, then user info, only when a
     * user is returned. Every exit first clears the status with null, so the spinner stops before
     * onError or onSuccess runs.
     */
    private suspend fun handleLoginDetected(
        webView: WebView?,
        onStatusChange: (String?) -> Unit,
        onSuccess: () -> Unit,
        onError: (String) -> Unit
    ) {
        onStatusChange("Получение данных авторизации...")
        
        try {
            delay(1500)
            
            val cookies = getCookies(webView)
            Log.d("LoginWebViewActivity", "Cookies retrieved: ${cookies.keys}")
            
            if (cookies.isEmpty()) {
                onStatusChange(null)
                onError("Куки не найдены")
                return
            }
            
            onStatusChange("Проверка авторизации...")
            val userInfo = authRepository.getUserInfo(cookies)
            
            if (userInfo == null) {
                onStatusChange(null)
                onError("Не удалось получить данные пользователя")
                return
            }
            
            Log.d("LoginWebViewActivity", "User info retrieved: ${userInfo.name} (ID: ${userInfo.id})")
            authRepository.saveCookies(cookies)
            authRepository.saveUserInfo(userInfo)
            
            onStatusChange(null)
            onSuccess()
        } catch (e: Exception) {
            Log.e("LoginWebViewActivity", "Error in handleLoginDetected", e)
            onStatusChange(null)
            onError("Ошибка: ${e.message}")
        }
    }
    
    /**
     * Used by the button. Unlike the auto path it has no delay and no empty-map check, so an empty
     * map still goes to getUserInfo, and a null result gives the "not found" message.
     */
    suspend fun extractCookiesManually(
        webView: WebView?,
        onStatusChange: (String?) -> Unit,
        onSuccess: () -> Unit,
        onError: (String) -> Unit
    ) {
        onStatusChange("Проверяем авторизацию...")
        
        try {
            val cookies = getCookies(webView)
            val userInfo = authRepository.getUserInfo(cookies)
            
            if (userInfo == null) {
                onStatusChange(null)
                onError("Данные авторизации не найдены. Убедитесь, что вы вошли в аккаунт.")
                return
            }
            
            // Cookies are saved before the user info, in the same order as in handleLoginDetected.
            authRepository.saveCookies(cookies)
            authRepository.saveUserInfo(userInfo)
            
            onStatusChange(null)
            onSuccess()
        } catch (e: Exception) {
            Log.e("LoginWebViewActivity", "Error extracting cookies", e)
            onStatusChange(null)
            onError("Ошибка: ${e.message}")
        }
    }
}
