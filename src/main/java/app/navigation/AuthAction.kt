/*
 * Closed set of auth-flow commands. The objects carry no data, while the data classes carry a
 * route URI, a Long token or the PendingAction that sign-in should resume.
 */
package app.navigation

sealed interface AuthAction {
    data object NavigateProfileOnce : AuthAction
    data class NavigateProtectedRouteOnce(val uri: String) : AuthAction
    data object DismissSignIn : AuthAction
    data object RebuildGuestRoot : AuthAction
    data object ShowSessionExpired : AuthAction
    /**
     * As a data class, two instances with equal tokens compare equal.
     */
    data class RefreshCreateAccountContext(val token: Long) : AuthAction
    data class ShowSignIn(val request: PendingAction) : AuthAction

    data object OpenCreate : AuthAction

    data object ShowCreateRetry : AuthAction

    data object SubmitCreate : AuthAction

    data class ReplayCreateOnce(val token: Long) : AuthAction

    data object SanitizeCreateDraft : AuthAction

    data object ReplayProtectedActionOnce : AuthAction
}
