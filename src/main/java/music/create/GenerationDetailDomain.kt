/*
 * Holds one generation's details and songs, keeping its status as raw text.
 */
package music.create

data class GenerationDetailDomain(
    val generationId: String,
    val prompt: String,
    val status: String,
    val batchSize: Int,
    val createdAtMs: Long,
    val songs: List<GenerationSongDomain>,
    val submitMode: GenerationSubmitMode? = null,
) {
    /**
     * Parses the raw status through ResponseMappers.parseTaskStatus on every read; the result is
     * not cached.
     */
    val resolveStatus: TaskStatus
        get() = ResponseMappers.parseTaskStatus(status)
}
