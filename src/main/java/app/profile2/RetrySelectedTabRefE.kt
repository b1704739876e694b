package app.profile2

import app.download.ProfileController

/**
 * Zero-argument callback forwarding to controller.reloadCurrentTab on each call.
 */
private class RetrySelectedTabRefE(
    private val controller: ProfileController,
) : () -> Unit {
    override fun invoke(): Unit = controller.reloadCurrentTab()
}
