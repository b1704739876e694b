package app.profile2

import app.download.ProfileController

/**
 * Zero-argument callback that forwards to controller.reloadCurrentTab, returning nothing.
 */
private class RetrySelectedTabRef(
    private val controller: ProfileController,
) : () -> Unit {
    override fun invoke(): Unit = controller.reloadCurrentTab()
}
