/*
 * Content-type lambda that gives every item the same null type.
 */
package me.norderio.fenvinia.ui.screens

private object NoContentType : (Any?) -> Any? {
    override fun invoke(item: Any?) = null
}
