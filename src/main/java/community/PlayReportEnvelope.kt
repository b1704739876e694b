/*
 * Carries the success flag, code and message of a play-report response, each defaulting when
 * absent.
 */
package community

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.fenridor.music.community.PlayReportEnvelope")
internal data class PlayReportEnvelope(
    val success: Boolean = false,
    val code: String? = null,
    val message: String? = null,
)
