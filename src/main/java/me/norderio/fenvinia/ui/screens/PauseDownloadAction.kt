/*
 * Binds one download and the view model; calling it with no arguments hands the download's id to
 * pauseDownload.
 */
package me.norderio.fenvinia.ui.screens

import me.norderio.fenvinia.data.download.DownloadEntity
import me.norderio.fenvinia.ui.viewmodel.DownloadsViewModel

internal class PauseDownloadAction(
    private val viewModel: DownloadsViewModel,
    private val download: DownloadEntity
) : () -> Unit {
    override fun invoke() {
        viewModel.pauseDownload(download.id)
    }
}
