package app.profile

/**
 * UI domain model for a song item displayed in the profile/my-music lists.
 */
data class MySong(
    val songId: String,
    val userId: String?,
    val title: String,
    val tags: String?,
    val prompt: String?,
    val lyrics: String?,
    val coverUrl: String?,
    val coverMediaId: String?,
    val audioUrl: String?,
    val audioMediaId: String?,
    val durationMs: Long?,
    val status: String?,
    val visible: Boolean,
    val liked: Boolean,
    val disliked: Boolean,
    val collected: Boolean,
    val playCount: Int,
    val likeCount: Int,
    /** Timestamp in epoch milliseconds */
    val createTimeMs: Long,
    val trigger: String? = null,
    /** Time-stamped lyrics */
    val timedLyrics: List<Any?>? = null,
    /** Whether the song is instrumental (no vocals) */
    val instrumental: Boolean? = null,
    /** Generation ID */
    val generationId: String? = null,
    /** Whether the song was generated in custom mode. */
    val customMode: Boolean? = null,
    /** Reference audios. */
    val refAudios: List<Any?>? = null,
    /** Whether the song has been taken down. */
    val takenDown: Boolean = false,
)
