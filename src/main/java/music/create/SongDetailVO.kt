package music.create

import app.playback2.TimedLyricSentence
import kotlinx.serialization.Serializable

/**
 * One song of a batch-get generation detail. Absent fields decode to their defaults: takenDown
 * false, bizId empty, everything else null.
 */
@Serializable
internal data class SongDetailVO(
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
     * Copies each field into a GenerationSongDomain; tags are flattened the way [GenSongVO] does
     * it and each reference audio is converted with toVO.
     */
    fun toDomain(): GenerationSongDomain = GenerationSongDomain(
        bizId = bizId,
        title = title,
        status = status,
        audioUrl = audioUrl,
        coverUrl = coverUrl,
        durationMs = durationMs,
        tags = tags?.mapNotNull { it.tag?.takeIf { s -> s.isNotBlank() } }
            ?.joinToString(" · ")
            ?.takeIf { it.isNotBlank() },
        lyrics = lyrics,
        streamUrl = streamUrl,
        trigger = trigger,
        timedLyrics = timedLyrics,
        instrumental = instrumental,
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
