/*
 * Generation 0 and a null snapshot mean no LoggedIn or LoggedOut session has been seen yet.
 */
package app.navigation

data class GuestShellState(
    val session: LoginState = LoginState.Unknown,
    val guestShellEnabledSnapshot: Boolean? = null,
    val shellGeneration: Int = 0,
)
