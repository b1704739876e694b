/*
 * Decodes the template-version response envelope and turns an unsuccessful one into an ApiBusiness
 * error.
 */
package music.create

import app.share.result.AppError
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 模板版本接口的响应包装；失败时转换为业务错误。
 */
@Serializable
@SerialName("com.fenridor.music.create.ModelVersionsEnvelope")
internal data class ModelVersionsEnvelope(
    val success: Boolean = false,
    val errorCode: String? = null,
    val errorMsg: String? = null,
    val data: ModelVersionsData? = null,
) {
    /**
     * A null or blank errorCode becomes "unknown", and a null errorMsg becomes an empty message.
     */
    fun toError(): AppError = AppError.ApiBusiness(validErrorCode ?: "unknown", errorMsg.orEmpty())

    private val validErrorCode: String?
        get() = errorCode?.takeIf { value -> value.isNotBlank() }
}
