/*
 * Pure state transitions for the guest shell. reduceSession folds each login update into
 * GuestShellState, and toAppShell maps that state to the shell to show. The guest-shell flag is
 * captured once, at the first known session, and kept afterwards.
 */
package app.navigation

class GuestShellReducer {
    fun reduceSession(
        state: GuestShellState,
        session: LoginState,
        defaultEnabled: Boolean,
        bumpOnLogout: Boolean = false,
    ): GuestShellState {
        // An Unknown session changes only the session field, so the snapshot and the generation
        // wait for the first LoggedIn or LoggedOut.
        if (session == LoginState.Unknown) return state.copy(session = session)
        val snapshot = state.guestShellEnabledSnapshot ?: defaultEnabled
        val firstKnown = state.guestShellEnabledSnapshot == null
        val loggedOut =
            state.session == LoginState.LoggedIn &&
                session == LoginState.LoggedOut &&
                bumpOnLogout
        // The first known session starts at 1; with bumpOnLogout, LoggedIn to LoggedOut moves 3
        // to 4; otherwise the generation stays.
        val generation =
            if (firstKnown) 1
            else if (loggedOut) state.shellGeneration + 1
            else state.shellGeneration
        return state.copy(
            session = session,
            guestShellEnabledSnapshot = snapshot,
            shellGeneration = generation,
        )
    }

    fun toAppShell(state: GuestShellState): AppShell = when (state.session) {
        LoginState.Unknown -> AppShell.Splash
        LoginState.LoggedIn -> AppShell.Ready(AccessLevel.Authenticated, state.shellGeneration)
        // Only a false snapshot picks LegacyAuth; a true or null snapshot gives the guest Ready
        // shell.
        LoginState.LoggedOut -> if (state.guestShellEnabledSnapshot == false) {
            AppShell.LegacyAuth
        } else {
            AppShell.Ready(AccessLevel.Guest, state.shellGeneration)
        }
    }
}
