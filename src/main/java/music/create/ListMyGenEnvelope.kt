/*
 * Decodes a list response envelope whose success flag defaults to false when absent.
 */
package music.create

import app.share.result.AppError
import kotlinx.serialization.Serializable

@Serializable
internal data class ListMyGenEnvelope(
    val success: Boolean = false,
    val errorCode: String? = null,
    val errorMsg: String? = null,
    val data: ListMyGenData? = null,
) {
    /**
     * Builds an API business error: a null or blank code becomes "unknown", and a null message
     * becomes empty.
     */
    fun toError(): AppError =
        AppError.ApiBusiness(
            code = errorCode?.takeIf { it.isNotBlank() } ?: "unknown",
            message = errorMsg.orEmpty(),
        )
}
