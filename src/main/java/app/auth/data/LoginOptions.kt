package app.auth.data

import app.devicephone.LoginProvider

/** The sign-in methods offered, in display order. */
data class LoginOptions(
    val providers: List<LoginProvider>,
) {
    /** True when SMS OTP is the only method, so sign-in opens the OTP screen directly. */
    val otpOnly: Boolean
        get() = providers == listOf(LoginProvider.OTP_SMS)
}
