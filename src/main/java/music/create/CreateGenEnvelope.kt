/*
 * Wraps a serialized generation response's success flag, error fields and optional data, and
 * toResult converts the error fields into an AppError.ApiBusiness value.
 */
package music.create

import app.share.result.AppError
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 生成结果包装信封。
 */
@Serializable
@SerialName("com.fenridor.music.create.CreateGenEnvelope")
internal data class CreateGenEnvelope(
    val success: Boolean = false,
    val errorCode: String? = null,
    val errorMsg: String? = null,
    val data: CreateGenData? = null,
) {
    /**
     * Ignores success and data; a null or blank errorCode becomes "unknown", and a null errorMsg
     * becomes "".
     */
    fun toResult(): AppError = AppError.ApiBusiness(
        code = errorCode?.ifBlank { null } ?: "unknown",
        message = errorMsg ?: "",
    )
}
