/*
 * Serializable response wrapper for a mark-read call, carrying a success flag, optional code and
 * message, and an optional MarkReadResult payload.
 */
package community

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so a payload with missing keys still decodes.
 */
@Serializable
@SerialName("com.fenridor.music.community.MarkReadEnvelope")
internal data class MarkReadEnvelope(
    val success: Boolean = false,
    val code: String? = null,
    val message: String? = null,
    val data: MarkReadResult? = null,
)
