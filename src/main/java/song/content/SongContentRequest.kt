/*
 * Request body carrying song ids; songIds has no default and encodes as a JSON array.
 */
package song.content

import kotlinx.serialization.Serializable

@Serializable
data class SongContentRequest(val songIds: List<String>)
