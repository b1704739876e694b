/*
 * Extension helpers: one reduces generation state to flags for the inspiration request, and the
 * other treats suggestions as empty only when every list is empty.
 */
package app.generation

import feed.CreateSuggestions

internal fun GenerationStore.toAccountSnapshot(): InspirationFetchContext =
    InspirationFetchContext(
        /* instrumental = */ isInstrumental,
        /* prompt = */ prompt.isNotBlank(),
        /* lyrics = */ lyrics.isNotBlank(),
    )

internal fun CreateSuggestions.isEmpty(): Boolean =
    prompts.isEmpty() && shortPrompts.isEmpty() && lyricsPrompts.isEmpty() && tags.isEmpty() &&
        promptCards.isEmpty() && promptsWithMode.isEmpty()
