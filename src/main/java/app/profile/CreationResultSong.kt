/*
 * Holds one generated song's details and derives flags from its private raw status string, which
 * StatusParser turns into a GenerationSongStatus on every read; statusName exposes the raw string
 * read-only.
 */
package app.profile

import music.create.GenerationSongStatus

data class CreationResultSong(
    val songId: String,
    val title: String,
    val prompt: String?,
    val lyrics: String?,
    private val status: String?,
    val errorCode: String?,
    val coverUrl: String?,
    val coverMediaId: String?,
    val audioUrl: String?,
    val streamUrl: String?,
    val durationMs: Long?,
    val tags: String?,
    val visible: Boolean,
    val liked: Boolean,
    val disliked: Boolean,
    val collected: Boolean,
    val playCount: Int,
    val likeCount: Int,
    val customMode: Boolean?,
    val instrumental: Boolean?,
    val trigger: String?,
    val timedLyrics: List<Any?>?,
    val refAudios: List<Any?>?,
    val takenDown: Boolean,
    val createdAtMs: Long,
) {
    val statusName: String?
        get() = status

    val generationStatus: GenerationSongStatus
        get() = StatusParser.parseStatus(status)

    val isPlayable: Boolean
        get() {
            // Either URL being non-blank is enough, so a null audioUrl with a non-blank streamUrl
            // still counts as available.
            val isAudioAvailable = !audioUrl.isNullOrBlank() || !streamUrl.isNullOrBlank()
            return !takenDown && isAudioAvailable && generationStatus == GenerationSongStatus.Completed
        }

    /**
     * Unlike isPlayable, this ignores takedown and the audio URLs and depends only on whether the
     * parsed status is terminal.
     */
    val isFinished: Boolean
        get() = generationStatus.isTerminal()
}
