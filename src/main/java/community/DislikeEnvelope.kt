/*
 * Decodes a dislike response; any field missing from the JSON falls back to its default.
 */
package community

import kotlinx.serialization.Serializable

@Serializable
internal data class DislikeEnvelope(
    val success: Boolean = false,
    val code: String? = null,
    val message: String? = null,
    val data: DislikeStatusDto? = null,
)
