package feed

/**
 * A pool of queued prompt cards, de-duplicated against what's already queued and handed out at random.
 * Two kinds share the pool:
 *
 *  - **INSTRUCTION** — `musicMode == "INSTRUCTION"` (case-insensitive).
 *  - **VOCAL** — everything else.
 *
 * Dedup is on the trimmed prompt text per kind — an entry whose prompt matches one already queued
 * with the same kind is skipped.
 */
class PromptQueue {

    private val items = mutableListOf<PromptCard>()

    private fun dedupKey(c: PromptCard): String =
        (if (isInstruction(c)) "INSTRUCTION" else "VOCAL") + "\u0000" + c.prompt.trim()

    private fun isInstruction(c: PromptCard): Boolean = c.musicMode.equals(MODE_INSTRUCTION, ignoreCase = true)

    /** Whether the pool currently has at least one usable card of the given kind. */
    fun hasKind(instruction: Boolean): Boolean = items.any { it.prompt.trim().isNotEmpty() && isInstruction(it) == instruction }

    /** Adds entries, skipping any whose prompt text is blank or matches (per music mode) an entry already queued. */
    fun addUnique(entries: List<PromptCard>) {
        for (e in entries) {
            if (e.prompt.trim().isEmpty()) continue
            val key = dedupKey(e)
            // Each accepted entry joins items at once, so repeats within the same batch are
            // skipped too.
            if (items.none { dedupKey(it) == key }) items.add(e)
        }
    }

    /** Removes and returns a random card of the given kind, or null if none. */
    fun takeRandom(instruction: Boolean): PromptCard? {
        // Indices are taken before filtering so removeAt hits the card's position in items, not in
        // candidates.
        val candidates = items.withIndex().filter { it.value.prompt.trim().isNotEmpty() && isInstruction(it.value) == instruction }
        val pick = candidates.randomOrNull() ?: return null
        items.removeAt(pick.index)
        return pick.value
    }

    private companion object {
        private const val MODE_INSTRUCTION = "INSTRUCTION"
    }
}
