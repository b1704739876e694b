package community

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The song's publishable content. */
@Serializable
@SerialName("com.fenridor.music.community.PublishSongContent")
data class PublishSongContent(
    val title: String,
    val prompt: String,
    val lyrics: String,
    val coverMediaId: String,
    val hiddenRefs: List<String>,
)
