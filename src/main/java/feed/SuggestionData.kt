/*
 * Serializable suggestion payload holding prompts, prompt cards, and plain string lists of short
 * prompts, lyrics prompts and tags.
 */
package feed

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every list defaults to empty, so keys missing from the input decode as empty lists instead of
 * failing.
 */
@Serializable
@SerialName("com.fenridor.music.feed.SuggestionData")
data class SuggestionData(
    val prompts: List<PromptSuggestionVO> = emptyList(),
    val shortPrompts: List<String> = emptyList(),
    val lyricsPrompts: List<String> = emptyList(),
    val tags: List<String> = emptyList(),
    val promptCards: List<PromptCardVO> = emptyList()
)
