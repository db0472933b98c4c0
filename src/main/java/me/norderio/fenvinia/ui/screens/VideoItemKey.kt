/*
 * Index-based key for the video grid: it applies key to items[index].
 */
package me.norderio.fenvinia.ui.screens

private class VideoItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = key(items[index])
}
