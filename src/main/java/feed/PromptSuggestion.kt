package feed

import kotlinx.serialization.Serializable

/**
 * A suggested prompt with its normalized music mode.
 */
@Serializable
data class PromptSuggestion(
    val prompt: String,
    val musicMode: String,
)
