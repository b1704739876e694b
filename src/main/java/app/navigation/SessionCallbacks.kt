/*
 * Turns session-state changes into the login, logout and foreground callbacks given at
 * construction.
 */
package app.navigation

class SessionCallbacks(
    private val onLoggedIn: (String?) -> Unit,
    private val onLoggedOut: () -> Unit,
    private val onWillEnterForeground: () -> Unit
) {
    /**
     * Unknown is ignored and Denied calls onLoggedOut. For Granted, the userId is trimmed, and a
     * blank id fires neither callback.
     */
    fun onSessionState(sessionState: app.devicephone.SessionState) {
        when (sessionState) {
            app.devicephone.SessionState.Unknown -> {
                // No action
            }

            app.devicephone.SessionState.Denied -> {
                onLoggedOut()
            }

            is app.devicephone.SessionState.Granted -> {
                val userId = sessionState.session.userId.trim().takeIf { it.isNotEmpty() }
                if (userId != null) {
                    onLoggedIn(userId)
                }
            }
        }
    }

    fun onWillEnterForeground() {
        // invoke is used because this method and the constructor property share the name
        // onWillEnterForeground.
        onWillEnterForeground.invoke()
    }
}
