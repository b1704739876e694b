package app.profile.ui

import app.download.SongDownloadController

/**
 * Wraps cancelDownload as a plain () -> Unit callback bound to one controller.
 */
internal class ConfirmLeaveRef(
    private val receiver: SongDownloadController,
) : () -> Unit {
    override fun invoke() = receiver.cancelDownload()
}
