package app.auth.data

import kotlinx.serialization.Serializable

/** 通用响应信封。 */
@Serializable
data class ApiEnvelope<T>(
    val success: Boolean = false,
    val code: String? = null,
    val message: String? = null,
    val data: T? = null,
)
