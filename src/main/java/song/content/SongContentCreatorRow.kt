/*
 * Decodes a creator row; userId stays a raw JSON primitive, so string or numeric ids both decode.
 */
package song.content

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonPrimitive

@Serializable
data class SongContentCreatorRow(
    val userId: JsonPrimitive? = null,
    val nickname: String? = null,
    val avatarUrl: String? = null,
)
