package community

import kotlinx.serialization.Serializable

/**
 * Response envelope for a song's interaction summary; every field has a default, so an absent success decodes as false.
 */
@Serializable
internal data class SummaryEnvelope(
    val success: Boolean = false,
    val code: String? = null,
    val message: String? = null,
    val data: SummaryDto? = null,
)
