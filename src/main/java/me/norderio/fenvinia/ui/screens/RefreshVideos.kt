/*
 * Sets the refreshing flag, force-reloads videos for the selected resource URL and waits 500 ms,
 * then clears the flag. With a null URL, the flag turns on and off straight away.
 */
package me.norderio.fenvinia.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay
import me.norderio.fenvinia.viewmodel.HomeViewModel

private suspend fun refreshVideos(
    selectedResourceUrl: String?,
    isRefreshing: MutableState<Boolean>,
    viewModel: HomeViewModel,
) {
    isRefreshing.value = true
    selectedResourceUrl?.let {
        viewModel.loadVideos(it, forceRefresh = true)
        delay(500)
    }
    isRefreshing.value = false
}
