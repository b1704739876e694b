package auth.ui

import app.auth2.AuthViewModel

/**
 * Single-responsibility: forward phone input to [AuthViewModel].
 */
class PhoneChangeCallback(
    private val viewModel: AuthViewModel,
) {
    /**
     * Same forwarding as PhoneInputRef, with no trimming or filtering here.
     */
    fun onPhoneInput(p0: String) = viewModel.onPhoneChanged(p0)
}
