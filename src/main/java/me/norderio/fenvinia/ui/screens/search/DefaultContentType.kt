/*
 * A content-type lambda that returns null for every item.
 */
package me.norderio.fenvinia.ui.screens.search

internal object DefaultContentType : (Any?) -> Nothing? {

    override fun invoke(item: Any?): Nothing? = null
}
