/*
 * Key function that yields null for any item it is given.
 */
package me.norderio.fenvinia.ui.screens.search

internal object SearchResultsNoKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
