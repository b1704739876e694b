package music.create

import app.share.result.AppError
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Envelope of the lyrics submit response; every field has a default, so a partial response still
 * decodes.
 */
@Serializable
@SerialName("com.fenridor.music.create.SubmitLyricsEnvelope")
internal data class SubmitLyricsEnvelope(
    val success: Boolean = false,
    val errorCode: String? = null,
    val errorMsg: String? = null,
    val data: SubmitLyricsData? = null,
) {
    /**
     * Always builds an error, whatever success says. A null or blank errorCode becomes "unknown".
     */
    fun toResult(): AppError = AppError.ApiBusiness(errorCode.orEmpty().ifBlank { "unknown" }, errorMsg.orEmpty())
}
