package community

import app.share.result.AppError
import app.share.result.Result2
import kotlinx.serialization.Serializable

/**
 * Response envelope for a WeChat music share signature; every field has a default.
 */
@Serializable
internal data class WechatMusicShareSignatureEnvelope(
    val success: Boolean = false,
    val code: String? = null,
    val message: String? = null,
    val data: WechatMusicShareSignatureDto? = null,
) {
    /**
     * A failed envelope keeps its code (blank becomes "unknown") and message; success without
     * data is the "no_data" failure; otherwise the signature's own checks decide.
     */
    fun toResult(): Result2<WechatMusicShareSignature> {
        if (!success) {
            return Result2.Failure(
                AppError.ApiBusiness(code.orEmpty().ifBlank { "unknown" }, message.orEmpty()),
            )
        }
        val dto = data
            ?: return Result2.Failure(AppError.ApiBusiness("no_data", "Server returned success without data"))
        return dto.toResult()
    }
}
