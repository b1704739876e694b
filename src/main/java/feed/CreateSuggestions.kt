package feed

import kotlinx.serialization.Serializable

@Serializable
data class CreateSuggestions(
  val prompts: List<String>,
  val shortPrompts: List<String>,
  val lyricsPrompts: List<String>,
  val tags: List<String>,
  val promptCards: List<PromptCard> = emptyList(),
  val promptsWithMode: List<PromptSuggestion> = emptyList(),
) {
  /**
   * Each prompt fills both title and prompt; an empty promptsWithMode gives an empty list.
   */
  fun mapPromptsWithMode(): List<PromptCard> =
    promptsWithMode.map { PromptCard(title = it.prompt, prompt = it.prompt, musicMode = it.musicMode) }
}
