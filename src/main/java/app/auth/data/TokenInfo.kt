package app.auth.data

import app.devicephone.AuthSession
import kotlinx.serialization.Serializable

/**
 * Token pair the server issues at login and refresh; [expiresIn] is the access token's lifetime in
 * seconds (0 when the server gives none).
 */
@Serializable
data class TokenInfo(
    val accessToken: String,
    val refreshToken: String? = null,
    val expiresIn: Long = 0L,
)

/**
 * Builds the session for [userId]. A token pair without a refresh token keeps [refreshToken]; the
 * expiry is counted from now.
 */
internal fun TokenInfo.toUserSession(
    userId: String = "",
    isNewUser: Boolean = false,
    refreshToken: String = "",
): AuthSession =
    AuthSession(
        accessToken = accessToken,
        refreshToken = this.refreshToken ?: refreshToken,
        expiresAt = if (expiresIn > 0L) System.currentTimeMillis() + expiresIn * 1000L else 0L,
        userId = userId,
        isNewUser = isNewUser,
    )
