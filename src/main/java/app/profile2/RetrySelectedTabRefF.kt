/*
 * Callback with no arguments that runs controller.reloadCurrentTab on every call.
 */
package app.profile2

import app.download.ProfileController

private class RetrySelectedTabRefF(
    private val controller: ProfileController,
) : () -> Unit {
    override fun invoke(): Unit = controller.reloadCurrentTab()
}
