/*
 * Wraps the song rows; a missing songs key decodes as an empty list.
 */
package song.content

import kotlinx.serialization.Serializable

@Serializable
data class SongContentData(
    val songs: List<SongContentRow> = emptyList(),
)
