/*
 * Serializable reply for a lyrics query, with a success flag, error fields and optional lyrics
 * data.
 */
package music.create

import app.share.result.AppError
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.fenridor.music.create.QueryLyricsEnvelope")
internal data class QueryLyricsEnvelope(
    val success: Boolean = false,
    val errorCode: String? = null,
    val errorMsg: String? = null,
    val data: LyricsData? = null,
) {
    fun toResult(): AppError {
        // A null or blank errorCode becomes "unknown" and a null errorMsg becomes empty; success
        // is not checked here.
        return AppError.ApiBusiness(errorCode.orEmpty().ifBlank { "unknown" }, errorMsg.orEmpty())
    }
}
