/*
 * A key function that returns null for any item, shared through its single INSTANCE.
 */
package me.norderio.fenvinia.ui.screens

class VideosItemsNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }

    companion object {
        @JvmField
        val INSTANCE = VideosItemsNullKey()
    }
}
