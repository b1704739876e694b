package app.profile.ui

import app.download.SongDownloadController

/**
 * Wraps dismissDialog as a plain () -> Unit callback bound to one controller.
 */
internal class CancelLeaveRef(
    private val receiver: SongDownloadController,
) : () -> Unit {
    override fun invoke() = receiver.dismissDialog()
}
