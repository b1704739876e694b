package feed

import kotlinx.serialization.Serializable

/**
 * A suggestion card for the create page: a display [title], the [prompt] it fills in, and its
 * [musicMode] ("INSTRUCTION" or "VOCAL").
 */
@Serializable
data class PromptCard(
    val title: String,
    val prompt: String,
    val musicMode: String,
)
