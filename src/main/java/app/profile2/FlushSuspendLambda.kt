/*
 * Suspending call that makes the profile editor load the current tab.
 */
package app.profile2

import kotlinx.coroutines.CoroutineScope

internal class FlushSuspendLambda(
    private val appShell: AppShell,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        appShell.profileEditor.loadCurrentTab()
    }
}
