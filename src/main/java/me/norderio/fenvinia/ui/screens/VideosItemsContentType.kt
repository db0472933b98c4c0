/*
 * Turns a list index into the content type of the item there.
 */
package me.norderio.fenvinia.ui.screens

class VideosItemsContentType(
    val contentType: (Any?) -> Any?,
    val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
