/*
 * Outcome of an update check: a newer build is available, the current build is already the latest,
 * or the check failed with a message.
 */
package me.norderio.fenvinia.ui.screens.settings

sealed interface UpdateCheckResult {
    data class UpdateAvailable(val currentBuildCode: Long, val latest: OtaLatestResponse) : UpdateCheckResult
    data class UpToDate(val currentBuildCode: Long, val latest: OtaLatestResponse) : UpdateCheckResult
    data class Error(val message: String) : UpdateCheckResult
}
