/*
 * Draws the screen for one AnimatedContent key. "splash" gets an empty full-size Box.
 * "legacy-auth" gets the logged-out shell only when legacyAuth is set, and nothing otherwise. Any
 * other key draws the authenticated shell, but only once shellState is Ready, reading its
 * generation and access mode and the repository's live session state.
 */
package app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import app.profile2.AuthenticatedAppShell
import app.AppServices
import app.devicephone.SessionState
import app.update.AppUpdateManager

/**
 * Content for HappyShrimpApp's AnimatedContent keyed by a route string. Each call draws the screen for one key.
 */
internal class AnimatedContentLambda(
    private val legacyAuth: Boolean,
    private val shellState: AppShell,
    private val onPositioned: () -> Unit,
    private val updateManager: AppUpdateManager,
    private val showTitle: Boolean,
    private val headerContent: @Composable (() -> Unit)?,
    private val title: String,
    private val onNavigate: (String) -> Unit,
    private val onSignOut: () -> Unit,
    private val dismissState: MutableState<Boolean>,
    private val pendingActionState: MutableState<PendingAction?>,
) {
    @Composable
    operator fun invoke(
        handler: AnimatedContentScope,
        contentKey: String,
    ) {
        // A "legacy-auth" key with legacyAuth false falls through the if, so nothing is drawn for
        // it.
        when (contentKey) {
            "splash" -> Box(Modifier.fillMaxSize())
            "legacy-auth" -> if (legacyAuth) LoggedOutShell()

            else -> {
                // While shellState is in any state other than Ready, the composable returns early
                // and this key draws nothing.
                val ready = shellState as? AppShell.Ready ?: return
                // When the generation changes, state remembered inside the shell is dropped and
                // rebuilt from scratch.
                key(ready.generation) {
                    // The guest flag is true only when the session is not Granted and access is
                    // Guest. The title goes in only when showTitle is set. The last callback
                    // stores each PendingAction into pendingActionState.
                    AuthenticatedAppShell(
                        Modifier.onGloballyPositioned { onPositioned() },
                        updateManager,
                        showTitle,
                        ready.accessMode,
                        legacyAuth,
                        headerContent,
                        AppServices.authRepository.sessionState.value !is SessionState.Granted && ready.accessMode == AccessLevel.Guest,
                        if (showTitle) title else null,
                        onNavigate,
                        onSignOut,
                        { },
                        { pendingActionState.value = it },
                    )
                }
            }
        }
    }
}
