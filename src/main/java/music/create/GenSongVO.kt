package music.create

import app.playback2.TimedLyricSentence
import kotlinx.serialization.Serializable

/**
 * Serializable value object whose defaults apply when a field is absent from the decoded payload:
 * takenDown becomes false, bizId becomes empty, and every other field becomes null.
 */
@Serializable
internal data class GenSongVO(
    val takenDown: Boolean = false,
    val bizId: String = "",
    val title: String? = null,
    val prompt: String? = null,
    val status: String? = null,
    val errorCode: String? = null,
    val audioUrl: String? = null,
    val streamUrl: String? = null,
    val coverUrl: String? = null,
    val durationMs: Long? = null,
    val tags: List<SongTag>? = null,
    val trigger: String? = null,
    val timedLyrics: List<TimedLyricSentence>? = null,
    val instrumental: Boolean? = null,
    val lyrics: String? = null,
    val customMode: Boolean? = null,
    val refAudios: List<GenerationRefAudioVO>? = null,
    val visible: Boolean? = null,
    val liked: Boolean? = null,
    val disliked: Boolean? = null,
    val collected: Boolean? = null,
    val playCount: Int? = null,
    val likeCount: Int? = null,
) {
    /**
     * Copies each field into a GenerationSong unchanged, except that tags are flattened into one
     * string and each reference audio is converted with toVO; null lists stay null.
     */
    fun toDomain(): GenerationSong {
        // Drops null or blank tag texts and joins the rest, so ["pop", " ", null, "rock"] gives
        // "pop · rock". An empty list, or one that is all blank, joins to "" and then becomes
        // null.
        val flatTags = tags?.mapNotNull { it.tag?.takeIf { s -> s.isNotBlank() } }
            ?.joinToString(" · ")
            ?.takeIf { it.isNotBlank() }
        // takenDown and bizId are always non-null here, while every other field keeps its null
        // when the payload lacked it.
        return GenerationSong(
            bizId = bizId,
            title = title,
            status = status,
            audioUrl = audioUrl,
            coverUrl = coverUrl,
            durationMs = durationMs,
            tags = flatTags,
            streamUrl = streamUrl,
            trigger = trigger,
            timedLyrics = timedLyrics,
            instrumental = instrumental,
            lyrics = lyrics,
            customMode = customMode,
            refAudios = refAudios?.map { it.toVO() },
            errorCode = errorCode,
            visible = visible,
            liked = liked,
            disliked = disliked,
            collected = collected,
            playCount = playCount,
            likeCount = likeCount,
            prompt = prompt,
            takenDown = takenDown,
        )
    }
}
