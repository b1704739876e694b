/*
 * Holds one page of generation summaries; absent fields decode as an empty list and a null cursor.
 */
package music.create

import kotlinx.serialization.Serializable

@Serializable
internal data class ListMyGenData(
    val items: List<GenSummaryVO> = emptyList(),
    val nextCursor: String? = null,
)
