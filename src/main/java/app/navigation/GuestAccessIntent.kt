/*
 * Defines every input that GuestAccessReducer.reduce accepts. Most intents carry a Long token
 * naming one user request through sign-in, account refresh and replay. The reducer compares that
 * token with the pending action and its consumed-token set to drop duplicate or stale intents.
 * Intents declared as objects carry no token.
 */
package app.navigation

sealed interface GuestAccessIntent {
    data class OfferStartupSignIn(val token: Long) : GuestAccessIntent
    data object OpenCreate : GuestAccessIntent
    data class SubmitCreate(val token: Long) : GuestAccessIntent
    data class OpenProfile(val token: Long) : GuestAccessIntent
    data class RequestProtectedAction(val token: Long) : GuestAccessIntent
    data class RequestResumableProtectedAction(val token: Long) : GuestAccessIntent
    data class OpenProtectedRoute(val token: Long, val uri: String) : GuestAccessIntent
    data object CancelAuthentication : GuestAccessIntent
    data object SessionEstablished : GuestAccessIntent
    data class AccountContextRefreshSucceeded(val token: Long) : GuestAccessIntent
    data class AccountContextRefreshFailed(val token: Long) : GuestAccessIntent
    data class ReplayUnauthorized(val token: Long) : GuestAccessIntent
    data class SessionUnauthorized(val token: Long) : GuestAccessIntent
    data object Logout : GuestAccessIntent
}
