package app.profile

/**
 * Display detail for a song's generation metadata.
 */
data class SongDisplayDetail(
    val songId: String,
    val model: String?,
    val createdAtMs: Long?,
    val prompt: String?,
    val lyrics: String?,
    val coverMediaId: String?,
    val trigger: String?,
    val timedLyrics: List<Any?>?,
    val instrumental: Boolean?,
    val templateBizId: String?,
)
