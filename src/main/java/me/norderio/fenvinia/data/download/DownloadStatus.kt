/*
 * Rows store these names as strings, so renaming a constant leaves saved rows unmatched.
 */
package me.norderio.fenvinia.data.download

/** The statuses a download row goes through; the row keeps the name as a string. */
enum class DownloadStatus {
    QUEUED,
    DOWNLOADING,
    PAUSED,
    COMPLETED,
    FAILED,
    CANCELLED
}
