package music.create

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Encoded field order is `prompt`, `mode`. */
@Serializable
@SerialName("com.fenridor.music.create.GenLyricsBody")
internal data class GenLyricsBody(val prompt: String, val mode: String)
