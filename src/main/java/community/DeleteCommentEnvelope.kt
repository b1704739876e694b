/*
 * Serializable envelope with a success flag, code, message and DeleteCommentResponse data; missing
 * fields decode as false or null.
 */
package community

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.fenridor.music.community.DeleteCommentEnvelope")
internal data class DeleteCommentEnvelope(
    val success: Boolean = false,
    val code: String? = null,
    val message: String? = null,
    val data: DeleteCommentResponse? = null,
)
