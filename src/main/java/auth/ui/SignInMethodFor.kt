package auth.ui

import app.devicephone.LoginProvider

/** The button shown for a sign-in [provider]. */
fun signInMethodFor(provider: LoginProvider): AuthMethod = when (provider) {
    LoginProvider.OTP_SMS -> AuthMethod.Otp
    LoginProvider.GOOGLE -> AuthMethod.Google
    LoginProvider.APPLE -> AuthMethod.Apple
}
