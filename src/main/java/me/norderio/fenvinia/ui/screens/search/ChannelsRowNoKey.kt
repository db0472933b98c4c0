/*
 * Key function that returns null for every item it receives.
 */
package me.norderio.fenvinia.ui.screens.search

internal object ChannelsRowNoKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
