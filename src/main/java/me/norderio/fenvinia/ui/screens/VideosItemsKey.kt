/*
 * Turns a list index into the key computed for the item there.
 */
package me.norderio.fenvinia.ui.screens

class VideosItemsKey(
    val key: (Any?) -> Any?,
    val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
