package song.content

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Response of api/v1/play-templates/{id}. success defaults to false, so a body lacking that key
 * reads as failure; the error code and message each come in two spellings.
 */
@Serializable
data class PlayTemplateEnvelope(
    @SerialName("success")
    val isSuccess: Boolean = false,
    val code: String? = null,
    val errorCode: String? = null,
    val message: String? = null,
    val errorMsg: String? = null,
    val data: PlayTemplateDetailView? = null,
)
