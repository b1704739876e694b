/*
 * Builds a one-line debug summary of a GenerationStore, tagged with its identity hash so two
 * stores can be told apart.
 */
package app.generation

fun GenerationStore.describe(): String {
    val hash = Integer.toHexString(System.identityHashCode(this))
    // Prompt and lyrics appear only as lengths, and song and template only as set-or-blank flags,
    // so their text never enters the string.
    return "store@$hash " +
        "promptLen=${getPrompt().length} " +
        "lyricsLen=${getLyrics().length} " +
        "refs=${getReferences().size} " +
        "batch=${getBatchSize()} " +
        "instrumental=${isInstrumental()} " +
        "entry=${isEnabled()} " +
        "returnsToEntry=${isReturnsToEntry()} " +
        "source=${getSourceMode()} " +
        "hasSong=${!(getSong().isNullOrBlank())} " +
        "template=${!(getTemplate().isNullOrBlank())} " +
        "undo=${isUndoAvailable()} " +
        "redo=${isRedoAvailable()} " +
        "content=${hasContent()} " +
        "results=${getHistory().size}"
}
