/*
 * Enumerates sign-in options, each pairing a label string and an icon drawable resource with an
 * enabled flag that defaults to true.
 */
package auth.ui

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import app.resources.DrawableIds
import app.resources.ResourceIds

/**
 * Sign-in methods available in auth.
 */
enum class AuthMethod(
    @StringRes val labelRes: Int,
    @DrawableRes val iconRes: Int,
    val enabled: Boolean = true,
) {
    /**
     * The only disabled entry.
     */
    Google(ResourceIds.googleLabel, DrawableIds.googleIcon, enabled = false),
    Apple(ResourceIds.appleLabel, DrawableIds.appleIcon, enabled = true),
    Otp(ResourceIds.otpLabel, DrawableIds.otpIcon, enabled = true);
}
