/*
 * Models one generation request with its resulting songs. Status flags are derived from the raw
 * status string, and batch size and submit mode are filled in from the songs when they are
 * missing.
 */
package music.create

import kotlin.math.max

data class MyGeneration(
    val generationId: String,
    val prompt: String,
    val status: String,
    val batchSize: Int,
    val createdAtMs: Long,
    val songs: List<GenerationSong>,
    val submitMode: GenerationMode? = null,
) {
    /**
     * The status is parsed again on every access, not cached.
     */
    val state: TaskStatus
        get() = ResponseMappers.parseTaskStatus(status)

    val isFailed: Boolean
        get() = state == TaskStatus.Failed

    val isActive: Boolean
        get() = !state.isFinished

    val isFinished: Boolean
        get() = state.isFinished

    /**
     * Never below the song count or 1; for example, batchSize 0 with 3 songs gives 3.
     */
    val effectiveBatchSize: Int
        get() = max(batchSize, max(songs.size, 1))

    /**
     * Falls back to the songs only when their recognized triggers all map to a single mode. Mixed
     * modes, or no recognized trigger at all, give null.
     */
    val effectiveSubmitMode: GenerationMode?
        get() = submitMode ?: songs.asSequence()
            .mapNotNull { modeOf(it) }
            .distinct()
            .singleOrNull()

    fun countNamedSongs(): Int = songs.count { song -> song.bizId.isNotBlank() }

    fun withSubmitMode(mode: GenerationMode): MyGeneration = copy(submitMode = mode)

    companion object {
        private fun modeOf(song: GenerationSong): GenerationMode? {
            return when (song.trigger) {
                "STREAMING" -> GenerationMode.Streaming
                "NON_STREAMING" -> GenerationMode.Standard
                else -> null
            }
        }
    }
}
