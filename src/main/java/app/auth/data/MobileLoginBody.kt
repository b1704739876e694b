/*
 * Serializable login request body; idToken, deviceId and deviceInfo are required, while ip is
 * optional.
 */
package app.auth.data

import kotlinx.serialization.Serializable

@Serializable
data class MobileLoginBody(
    val idToken: String,
    val deviceId: String,
    val deviceInfo: String,
    val ip: String = "",
)
