package app.auth.data

import kotlinx.serialization.Serializable

/** Body of sms/login; the SMS code travels in [password]. */
@Serializable
data class SmsLoginBody(
    val phone: String,
    val countryCode: String,
    val password: String,
    val deviceId: String,
    val deviceType: String,
    val deviceName: String,
    val appVersion: String,
)
