/*
 * Index-based content-type lookup for videos: it applies contentType to items[index].
 */
package me.norderio.fenvinia.ui.screens

private class VideoContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
