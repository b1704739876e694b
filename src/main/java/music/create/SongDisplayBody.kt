package music.create

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Request body of the song display batch-get: the ids of the songs to read. */
@Serializable
@SerialName("com.fenridor.music.create.SongDisplayBody")
internal data class SongDisplayBody(val songIds: List<String>)
