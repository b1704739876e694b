package music.create

import app.share.result.AppError
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Envelope of the price response; every field has a default, so a partial response still decodes.
 */
@Serializable
@SerialName("com.fenridor.music.create.PriceEnvelope")
internal data class PriceEnvelope(
    val success: Boolean = false,
    val errorCode: String? = null,
    val errorMsg: String? = null,
    val data: PriceData? = null,
) {
    /**
     * Ignores success and data; a null or blank errorCode becomes "unknown", a null errorMsg
     * becomes empty.
     */
    fun toResult(): AppError = AppError.ApiBusiness(
        code = errorCode?.ifBlank { null } ?: "unknown",
        message = errorMsg ?: "",
    )
}
