/*
 * Holds login state for the UI. On creation it checks stored credentials, loads the user and
 * validates the session through AuthRepository, publishing progress as AuthState and the user as
 * UserInfo. Both flows are written only inside viewModelScope coroutines. checkAuthStatus clears
 * the RutubeCookiesStorage caches after a valid session, and logout clears them after signing out.
 */
package me.norderio.fenvinia.ui.viewmodel

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import me.norderio.fenvinia.data.api.RutubeCookiesStorage
import me.norderio.fenvinia.data.auth.AuthRepository
import me.norderio.fenvinia.data.models.UserInfo

class AuthViewModel(application: Application) : AndroidViewModel(application) {

    private val authRepository = AuthRepository(application)

    private val _authState = MutableStateFlow<AuthState>(AuthState.Initial)
    val authState: StateFlow<AuthState> = _authState.asStateFlow()

    private val _userInfo = MutableStateFlow<UserInfo?>(null)
    val userInfo: StateFlow<UserInfo?> = _userInfo.asStateFlow()

    init {
        // Starting the check here means observers see Initial only until this first coroutine sets
        // Loading.
        checkAuthStatus()
    }

    /**
     * Проверить статус авторизации
     */
    fun checkAuthStatus() {
        viewModelScope.launch {
            _authState.value = AuthState.Loading

            if (!authRepository.isLoggedIn()) {
                _authState.value = AuthState.Unauthenticated
                return@launch
            }

            // Загружаем данные
            val user = authRepository.loadUserInfo()
            // A stored login with no loadable user is treated as signed out, and _userInfo keeps
            // its previous value.
            if (user == null) {
                _authState.value = AuthState.Unauthenticated
                return@launch
            }

            // The user is published before validity is known, so userInfo can be non-null while
            // authState ends as Unauthenticated.
            _userInfo.value = user

            // Проверяем валидность
            val isValid = authRepository.checkAuthValidity()

            if (isValid) {
                // ✅ Очищаем все кэши cookies при успешной проверке авторизации
                RutubeCookiesStorage.invalidateAllCaches()
                Log.d("AuthViewModel", "Auth validated, cookies cache cleared")

                _authState.value = AuthState.Authenticated
            } else {
                _authState.value = AuthState.Unauthenticated
            }
        }
    }


    /**
     * Выйти из аккаунта
     */
    fun logout() {
        viewModelScope.launch {
            authRepository.logout()
            _userInfo.value = null
            _authState.value = AuthState.Unauthenticated

            // ✅ Очищаем все кэши cookies при выходе
            RutubeCookiesStorage.invalidateAllCaches()
            Log.d("AuthViewModel", "Logout complete, all cookies cleared")
        }
    }

    /**
     * Synchronous check of the stored login only; unlike checkAuthStatus, it does not load the
     * user or validate the session.
     */
    fun isLoggedIn(): Boolean {
        return authRepository.isLoggedIn()
    }

    sealed class AuthState {
        object Initial : AuthState()
        object Loading : AuthState()
        object Authenticated : AuthState()
        object Unauthenticated : AuthState()
        data class Error(val message: String) : AuthState()
    }
}
