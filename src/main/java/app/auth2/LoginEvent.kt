/*
 * Outcomes a login flow emits: an error toast, a deactivated account awaiting reactivation, an
 * established session, or cancellation.
 */
package app.auth2

import app.share.result.DisplayError

sealed class LoginEvent {
	data class ShowToast(val error: DisplayError) : LoginEvent()
	data class AccountDeactivated(val reactivateToken: String, val remainingDays: Int) : LoginEvent()
	data object SessionEstablished : LoginEvent()
	data object Cancelled : LoginEvent()
}
