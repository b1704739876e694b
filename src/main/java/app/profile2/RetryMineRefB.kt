package app.profile2

import app.download.ProfileController

/**
 * Zero-argument callback; each call runs controller.reloadWorks once.
 */
private class RetryMineRefB(
    private val controller: ProfileController,
) : () -> Unit {
    override fun invoke(): Unit = controller.reloadWorks()
}
