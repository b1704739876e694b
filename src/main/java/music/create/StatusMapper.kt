package music.create

/**
 * Maps a song's raw server status to [GenerationSongStatus].
 */
object StatusMapper {
    /**
     * Trimmed and case-insensitive. Both spellings map to Cancelled; null or any other value gives
     * Unknown.
     */
    fun toStatus(raw: String?): GenerationSongStatus =
        when (raw?.trim()?.uppercase()) {
            "SUBMITTED", "PENDING" -> GenerationSongStatus.Submitted
            "RUNNING" -> GenerationSongStatus.Running
            "STREAMING" -> GenerationSongStatus.Streaming
            "COMPLETED" -> GenerationSongStatus.Completed
            "FAILED" -> GenerationSongStatus.Failed
            "CANCELED", "CANCELLED" -> GenerationSongStatus.Cancelled
            else -> GenerationSongStatus.Unknown
        }
}
