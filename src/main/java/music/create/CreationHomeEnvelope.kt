package music.create

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Envelope of `api/v1/creation-home/enter`. The server may name its error fields either way
 * (error_code/code, error_msg/message); every field has a default, so a partial response decodes.
 */
@Serializable
@SerialName("com.fenridor.music.create.CreationHomeEnvelope")
internal data class CreationHomeEnvelope(
    val success: Boolean = false,
    val code: String? = null,
    val error_code: String? = null,
    val message: String? = null,
    val error_msg: String? = null,
    val data: CreationHomeData? = null,
) {
    fun isSuccessful(): Boolean = success
}
