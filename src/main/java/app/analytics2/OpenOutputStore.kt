/*
 * Keeps one process-wide record of the open generation output, which setOpenOutput replaces and
 * getCurrent reads.
 */
package app.analytics2

object OpenOutputStore {
    data class OpenOutput(
        val generationId: String,
        val songId: String?,
    )

    /**
     * Volatile makes each replacement visible across threads, and both ids change together because
     * they sit in one object.
     */
    @Volatile
    private var current: OpenOutput? = null

    fun getCurrent(): OpenOutput? = current

    // A blank generation id clears the current output.
    fun setOpenOutput(generationId: String?, songId: String?) {
        // A blank song id becomes null while the output stays set, so ("g1", " ") stores
        // OpenOutput("g1", null).
        val normalizedGenerationId = generationId?.trim()?.takeIf { it.isNotEmpty() }
        current = normalizedGenerationId?.let {
            OpenOutput(
                generationId = it,
                songId = songId?.trim()?.takeIf { single -> single.isNotEmpty() },
            )
        }
    }
}
