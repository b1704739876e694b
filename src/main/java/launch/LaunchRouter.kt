/*
 * Sends the launch flow to home or to one of two login screens, based on the completion's
 * destination, and logs the handoff first.
 */
package launch

import app.devicephone.LaunchCompletion
import app.devicephone.LoginScreen
import app.log.Logger

/**
 * Both login callbacks default to onHome, so a caller that passes only onHome sends every
 * destination home.
 */
class LaunchRouter(
    private val onHome: () -> Unit,
    private val onMainlandLogin: () -> Unit = onHome,
    private val onOverseasLogin: () -> Unit = onHome,
    private val log: (String) -> Unit = { Logger.AppLogger.d("LaunchSplash", it) },
) {
    fun route(completion: LaunchCompletion) {
        log("stage=handoff destination=${completion.destination}")
        when (completion.destination) {
            LoginScreen.HOME -> onHome()
            LoginScreen.MAINLAND_LOGIN -> onMainlandLogin()
            LoginScreen.OVERSEAS_LOGIN -> onOverseasLogin()
        }
    }
}
