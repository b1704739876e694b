package app.profile2

import app.download.ProfileController

/**
 * Callback that forwards to controller.reloadWorks and takes no arguments.
 */
private class RetryMineRef(
    private val controller: ProfileController,
) : () -> Unit {
    override fun invoke(): Unit = controller.reloadWorks()
}
