/*
 * Holds one generated song's fields, mostly nullable, and maps the raw status string to a
 * TaskStatus to decide whether audio is playable.
 */
package music.create

data class GenerationSong(
    val bizId: String,
    val title: String?,
    val status: String?,
    val audioUrl: String?,
    val coverUrl: String?,
    val durationMs: Long?,
    val tags: String?,
    val streamUrl: String?,
    val trigger: String?,
    val timedLyrics: List<Any>?,
    val instrumental: Boolean?,
    val lyrics: String?,
    val customMode: Boolean?,
    val refAudios: List<Any>?,
    val errorCode: String?,
    val visible: Boolean?,
    val liked: Boolean?,
    val disliked: Boolean?,
    val collected: Boolean?,
    val playCount: Int?,
    val likeCount: Int?,
    val prompt: String?,
    val takenDown: Boolean,
) {
    val statusType: TaskStatus get() = status.toTaskStatus()

    /**
     * Needs both Completed status and a non-blank audioUrl; a completed song with an empty url is
     * not playable.
     */
    fun hasPlayableAudio(): Boolean =
        statusType == TaskStatus.Completed && !audioUrl.isNullOrBlank()
}
