package app.profile2

import app.download.ProfileController

/**
 * Each invocation forwards once to controller.reloadCurrentTab, returning Unit.
 */
private class RetrySelectedTabRefD(
    private val controller: ProfileController,
) : () -> Unit {
    override fun invoke(): Unit = controller.reloadCurrentTab()
}
