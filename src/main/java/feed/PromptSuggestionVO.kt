/*
 * Serializable data holder for one prompt suggestion, with an optional music mode.
 */
package feed

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.fenridor.music.feed.PromptSuggestionVO")
data class PromptSuggestionVO(
    val prompt: String = "",
    val musicMode: String? = null
)
