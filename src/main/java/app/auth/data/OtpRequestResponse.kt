/*
 * Decoded OTP request reply; SerialName maps the snake_case JSON keys, and a missing cooldown
 * defaults to 60.
 */
package app.auth.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class OtpRequestResponse(
    @SerialName("request_id")
    val requestId: String,
    @SerialName("cooldown_seconds")
    val cooldownSeconds: Int = 60,
)
