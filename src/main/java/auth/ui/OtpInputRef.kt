/*
 * Forwards entered verification code text to the view model unchanged.
 */
package auth.ui

import app.auth2.AuthViewModel

class OtpInputRef(private val viewModel: AuthViewModel) {
    fun onInput(p0: String) = viewModel.onCodeChanged(p0)
}
