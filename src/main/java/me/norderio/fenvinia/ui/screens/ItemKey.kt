/*
 * Turns a per-download key function into a lookup by index over items; an out-of-range index
 * throws.
 */
package me.norderio.fenvinia.ui.screens

import me.norderio.fenvinia.data.download.DownloadEntity

class ItemKey(
    private val key: (DownloadEntity) -> Any,
    private val items: List<DownloadEntity>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
