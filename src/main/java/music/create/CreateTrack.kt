package music.create

import app.playback2.TimedLyricSentence
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One song of a [CreateJob]. [songStatus] is the mapped status and [rawStatus] the server's
 * string; [durationSeconds] is in seconds.
 */
@Serializable
@SerialName("com.fenridor.music.create.CreateTrack")
data class CreateTrack(
    val id: String,
    val title: String? = null,
    val audioUrl: String? = null,
    val streamUrl: String? = null,
    val coverUrl: String? = null,
    val tags: String? = null,
    val durationSeconds: Double? = null,
    val lyrics: String? = null,
    val songStatus: GenerationSongStatus = GenerationSongStatus.Unknown,
    val rawStatus: String? = null,
    val trigger: String? = null,
    val timedLyrics: List<TimedLyricSentence>? = null,
    val instrumental: Boolean? = null,
) {
    /** True once the track has a non-blank final audio URL; a stream URL alone does not count. */
    val hasAudio: Boolean
        get() = !audioUrl.isNullOrBlank()
}
