package app.navigation

import app.devicephone.SessionState

/**
 * Forwards session changes and foreground entries to billing, so purchases are reconciled for
 * the signed-in account. Unknown sessions are not forwarded.
 */
class BillingSessionBridge(
    private val onLoggedIn: (userId: String) -> Unit,
    private val onLoggedOut: () -> Unit,
    private val onWillEnterForeground: () -> Unit,
) {
    private var signedIn: Boolean? = null

    /** Reports only changes: a sign-in once per session, a sign-out only after a sign-in. */
    fun publishSessionState(state: SessionState) {
        when (state) {
            is SessionState.Granted -> if (signedIn != true) {
                signedIn = true
                onLoggedIn(state.session.userId)
            }
            SessionState.Denied -> {
                if (signedIn == true) onLoggedOut()
                signedIn = false
            }
            SessionState.Unknown -> Unit
        }
    }

    fun onStart() {
        onWillEnterForeground()
    }
}
