/*
 * Zero-argument callback that calls controller.reloadCurrentTab once per invocation.
 */
package app.profile2

import app.download.ProfileController

private class RetrySelectedTabRefB(
    private val controller: ProfileController,
) : () -> Unit {
    override fun invoke(): Unit = controller.reloadCurrentTab()
}
