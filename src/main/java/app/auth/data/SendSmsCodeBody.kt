/*
 * Serializable SMS code request; phoneCountryCode defaults to "86" when the caller omits it.
 */
package app.auth.data

import kotlinx.serialization.Serializable

@Serializable
data class SendSmsCodeBody(
    val phone: String,
    val phoneCountryCode: String = "86",
)
