/*
 * Forwards entered phone number text to the view model unchanged.
 */
package auth.ui

import app.auth2.AuthViewModel

class PhoneInputRef(private val viewModel: AuthViewModel) {
    fun onPhoneChanged(p0: String) = viewModel.onPhoneChanged(p0)
}
