package feed

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A prompt card as the suggestion endpoint sends it; every field may be absent.
 */
@Serializable
@SerialName("com.fenridor.music.feed.PromptCardVO")
data class PromptCardVO(
    val title: String? = null,
    val prompt: String? = null,
    val musicMode: String? = null,
)
