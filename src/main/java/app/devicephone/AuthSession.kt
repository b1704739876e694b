package app.devicephone

import kotlinx.serialization.Serializable

/**
 * A signed-in user's session as the server issued it and the app stores it.
 *
 * @property expiresAt when the access token expires, in epoch milliseconds; 0 when unknown
 * @property loginMethod the [LoginProvider] name the user signed in with, null when not recorded
 * @property loginId the phone number or account the user signed in with, null when not recorded
 * @property isNewUser true when this sign-in registered the account
 */
@Serializable
data class AuthSession(
    val accessToken: String,
    val refreshToken: String,
    val expiresAt: Long,
    val userId: String,
    val loginMethod: String? = null,
    val loginId: String? = null,
    val isNewUser: Boolean = false,
)
