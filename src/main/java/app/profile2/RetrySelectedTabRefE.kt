package app.profile2

import app.download.ProfileController

/**
 * Zero-argument callback forwarding to controller.retrySelectedTab on each call.
 */
private class RetrySelectedTabRefE(
    private val controller: ProfileController,
) : () -> Unit {
    override fun invoke(): Unit = controller.retrySelectedTab()
}
