/*
 * Ignores its argument and returns null for any item passed in.
 */
package me.norderio.fenvinia.ui.screens

object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
