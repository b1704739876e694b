/*
 * Decoded login result; every field has a default, so missing JSON keys become null or false.
 */
package app.auth.data

import kotlinx.serialization.Serializable

@Serializable
data class LoginResponseData(
    val user: User? = null,
    val token: TokenInfo? = null,
    val isNewUser: Boolean = false,
    val reactivateToken: String? = null,
    val remainingDays: Int? = null,
)
