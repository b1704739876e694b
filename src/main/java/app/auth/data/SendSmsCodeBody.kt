/*
 * Serializable SMS code request; countryCode defaults to "86" when the caller omits it.
 */
package app.auth.data

import kotlinx.serialization.Serializable

@Serializable
data class SendSmsCodeBody(
    val phone: String,
    val countryCode: String = "86",
)
