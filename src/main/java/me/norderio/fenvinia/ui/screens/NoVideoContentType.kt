/*
 * Maps any item to a null content type, exactly as NoContentType does.
 */
package me.norderio.fenvinia.ui.screens

private object NoVideoContentType : (Any?) -> Any? {
    override fun invoke(item: Any?) = null
}
