/*
 * The three ways the global player can be shown; PlayerState starts in COLLAPSED.
 */
package me.norderio.fenvinia.ui.state

/**
 * How the global player is shown: the mini player above the bottom bar, the full player screen, or
 * the video alone in fullscreen.
 */
enum class PlayerMode {
    COLLAPSED,
    EXPANDED,
    FULLSCREEN
}
