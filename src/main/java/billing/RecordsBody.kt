/*
 * Serializable paging parameters: a direction string with integer offset and size, all required
 * when decoding.
 */
package billing

import kotlinx.serialization.Serializable

@Serializable
internal data class RecordsBody(
    val direction: String,
    val offset: Int,
    val size: Int,
)
