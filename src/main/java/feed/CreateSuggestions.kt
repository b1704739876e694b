package feed

import kotlinx.serialization.Serializable

@Serializable
data class CreateSuggestions(
  val prompts: List<String>,
  val shortPrompts: List<String>,
  val lyricsPrompts: List<String>,
  val tags: List<String>,
  val promptCards: List<PromptCard> = emptyList(),
  val promptsWithMode: List<SuggestionPrompt> = emptyList(),
) {
  /**
   * Each prompt fills both text and subText; an empty promptsWithMode gives an empty list.
   */
  fun mapPromptsWithMode(): List<PromptCard> =
    promptsWithMode.map { PromptCard(text = it.prompt, subText = it.prompt, mode = it.musicMode) }
}
