package app.profile2

import app.download.ProfileController

/**
 * Callback that forwards to controller.retryMine and takes no arguments.
 */
private class RetryMineRef(
    private val controller: ProfileController,
) : () -> Unit {
    override fun invoke(): Unit = controller.retryMine()
}
