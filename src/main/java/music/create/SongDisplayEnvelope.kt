package music.create

import app.share.result.AppError
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 顶层 Envelope：`{ success, errorCode, errorMsg, data }`。
 */
@Serializable
@SerialName("com.example.music.create.SongDisplayEnvelope")
internal data class SongDisplayEnvelope(
    val success: Boolean = false,
    val errorCode: String? = null,
    val errorMsg: String? = null,
    val data: SongDisplayData? = null,
) {
    /** 构造对应的 ApiBusiness 错误；errorCode 为空白时使用 "unknown" */
    fun toStatus(): AppError = AppError.ApiBusiness(
        code = errorCode.orEmpty().ifBlank { "unknown" },
        message = errorMsg.orEmpty(),
    )
}
