/*
 * Serializable generation result whose defaults let absent fields decode as empty, zero or null.
 */
package music.create

import kotlinx.serialization.Serializable

@Serializable
data class CreateGenData(
    val generationId: String = "",
    val songIds: List<String> = emptyList(),
    val status: String? = null,
    val batchSize: Int = 0,
    val created: Boolean? = null,
)
