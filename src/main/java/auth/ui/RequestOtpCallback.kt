package auth.ui

import app.auth2.AuthViewModel

/**
 * Holds ViewModel for onRequestOtp ref.
 */
class RequestOtpCallback(private val viewModel: AuthViewModel) {
    /**
     * Identical to RequestOtpRef; both call the same ViewModel method.
     */
    fun onRequestOtp() = viewModel.requestOtp()
}
