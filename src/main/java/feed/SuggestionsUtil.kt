package feed

/**
 * Returns a new [CreateSuggestions] with no entries set.
 */
internal fun emptySuggestions(): CreateSuggestions =
    CreateSuggestions(
        prompts = emptyList(),
        shortPrompts = emptyList(),
        lyricsPrompts = emptyList(),
        tags = emptyList(),
        promptCards = emptyList(),
        promptsWithMode = emptyList(),
    )

/**
 * Returns true if all of the [CreateSuggestions] fields are empty.
 */
internal fun CreateSuggestions.isEmpty(): Boolean =
    promptsWithMode.isEmpty() && prompts.isEmpty() && shortPrompts.isEmpty() &&
        lyricsPrompts.isEmpty() && tags.isEmpty() && promptCards.isEmpty()
