/*
 * Carries one generated song's metadata, media URLs, lyrics, reference audios and user interaction
 * counts. The raw status string is private; callers read it through statusCode or songStatus.
 * hasPlayableAudio needs songStatus to be Completed and audioUrl to be non-blank.
 */
package music.create

import app.playback2.TimedLyricSentence

/**
 * 生成歌曲领域对象。
 */
data class GenerationSongDomain(
    val bizId: String,
    val title: String?,
    private val status: String?,
    val audioUrl: String?,
    val coverUrl: String?,
    val durationMs: Long?,
    val tags: String?,
    val lyrics: String?,
    val streamUrl: String?,
    val trigger: String?,
    val timedLyrics: List<TimedLyricSentence>?,
    val instrumental: Boolean?,
    val customMode: Boolean?,
    val refAudios: List<ReferenceAudio>?,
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
    /**
     * Returns the raw string unchanged, so null and unknown values pass through as they are.
     */
    val statusCode: String? get() = status
    /**
     * Recomputed from status through StatusMapper on each read and never cached.
     */
    val songStatus: GenerationSongStatus get() = StatusMapper.toStatus(status)

    /** 是否已完成且有 audioUrl */
    fun hasPlayableAudio(): Boolean = songStatus == GenerationSongStatus.Completed && !audioUrl.isNullOrBlank()
}
