/*
 * Turns a per-download contentType function into a lookup by index over items; the index must lie
 * within the list.
 */
package me.norderio.fenvinia.ui.screens

import me.norderio.fenvinia.data.download.DownloadEntity

class ItemContentType(
    private val contentType: (DownloadEntity) -> Any?,
    private val items: List<DownloadEntity>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
