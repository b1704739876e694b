package app.generation

/**
 * Resolves the song identifier originally submitted for a generation, falling back to
 * [submittedSongIds] by index when [originalSongId] is absent or blank.
 */
object SubmittedSongIdResolver {
    fun resolveSubmittedSongId(
        originalSongId: String?,
        submittedSongIds: List<String>,
        index: Int,
    ): String? {
        // A non-blank trimmed originalSongId always wins over the list.
        originalSongId?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
        // An out-of-range index or a blank entry yields null.
        return submittedSongIds.getOrNull(index)?.trim()?.takeIf { it.isNotEmpty() }
    }
}
