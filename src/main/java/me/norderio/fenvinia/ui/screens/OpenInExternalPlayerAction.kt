/*
 * Calling it opens the bound download's file path in an external player, using the Context it
 * holds.
 */
package me.norderio.fenvinia.ui.screens

import android.content.Context
import me.norderio.fenvinia.data.download.DownloadEntity

internal class OpenInExternalPlayerAction(
    private val download: DownloadEntity,
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        openInExternalPlayer(context, download.filePath)
    }
}
