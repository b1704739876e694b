/*
 * Collects login events and turns each into a UI reaction: cancellation calls the optional
 * callback, errors become a tagged toast, and deactivation is written to shared state for a
 * prompt; an established session is ignored.
 */
package auth.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import app.auth2.LoginEvent
import app.errors.resolveMessage
import dialog.ToastController
import kotlinx.coroutines.flow.FlowCollector

/**
 * Single-responsibility: collect login events and show toast or prompt.
 */
class OtpEventCollector(
    private val onCancelled: (() -> Unit)?,
    private val toastController: ToastController?,
    private val context: Context,
    private val reactivatePrompt: MutableState<LoginEvent.AccountDeactivated?>,
) : FlowCollector<LoginEvent> {
    override suspend fun emit(value: LoginEvent) {
        handleEvent(value)
    }

    private fun handleEvent(event: LoginEvent) {
        when (event) {
            LoginEvent.SessionEstablished -> Unit
            // Skipped when no callback was given.
            LoginEvent.Cancelled -> onCancelled?.invoke()
            is LoginEvent.ShowToast -> {
                // Shown only if a controller exists.
                toastController?.show(context.resolveMessage(event.error), testTag = "auth_otp_toast")
            }

            is LoginEvent.AccountDeactivated -> reactivatePrompt.value = event
        }
    }
}
