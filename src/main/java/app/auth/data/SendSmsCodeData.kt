package app.auth.data

import kotlinx.serialization.Serializable

/** `data` of the sms/send reply: seconds before another code may be asked for. */
@Serializable
data class SendSmsCodeData(
    val cooldownSeconds: Int = 0,
)
