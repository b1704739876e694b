package auth.ui

import app.auth2.AuthViewModel

/**
 * Callable ref for onRequestOtp.
 */
class RequestOtpRef(private val viewModel: AuthViewModel) {
    /**
     * Forwards every call without debouncing, so each call requests again.
     */
    fun onRequestOtp() = viewModel.requestOtp()
}
