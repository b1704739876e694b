/*
 * Each call forwards to controller.reloadCurrentTab and returns Unit.
 */
package app.profile2

import app.download.ProfileController

private class RetrySelectedTabRefC(
    private val controller: ProfileController,
) : () -> Unit {
    override fun invoke(): Unit = controller.reloadCurrentTab()
}
