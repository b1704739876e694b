package community

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Request body of a comment report: the encoded reasons and the free-text detail, each null when
 * absent.
 */
@Serializable
internal data class ReportRequestPayload(
    val selections: List<JsonElement>? = null,
    val otherText: String? = null,
)
