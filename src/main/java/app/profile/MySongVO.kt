package app.profile

import app.playback2.TimedLyricSentence
import kotlinx.serialization.Serializable

// 「我的歌曲」列表项的线上表示。tags 是标签对象列表，转换时拼成 UI 单行。
@Serializable
data class MySongVO(
    val bizId: String = "",
    val userId: Long? = null,
    val title: String = "",
    val tags: List<SongTagVO>? = null,
    val prompt: String? = null,
    val lyrics: String? = null,
    val coverUrl: String? = null,
    val coverMediaId: String? = null,
    val audioUrl: String? = null,
    val audioMediaId: String? = null,
    val durationMs: Long? = null,
    val status: String? = null,
    val createTime: Long = 0,
    val visible: Boolean = false,
    val liked: Boolean = false,
    val disliked: Boolean = false,
    val collected: Boolean = false,
    val playCount: Int = 0,
    val likeCount: Int = 0,
    val trigger: String? = null,
    /** 逐句歌词 */
    val timedLyrics: List<TimedLyricSentence>? = null,
    /** 是否伴奏；缺字段时为 null */
    val instrumental: Boolean? = null,
    /** 生成记录 id；空白时转换为 null */
    val generationId: String? = null,
    val takenDown: Boolean = false,
) {
    /** 转换成 UI 行模型；空白的可选文本字段转为 null。 */
    fun toSong(): MySong = MySong(
        songId = bizId,
        userId = userId?.toString(),
        title = title,
        tags = tags?.mapNotNull { it.tag?.takeIf { t -> t.isNotBlank() } }
            ?.joinToString(" · ")?.takeIf { it.isNotBlank() },
        prompt = prompt?.takeIf { it.isNotBlank() },
        lyrics = lyrics?.takeIf { it.isNotBlank() },
        coverUrl = coverUrl,
        coverMediaId = coverMediaId?.takeIf { it.isNotBlank() },
        audioUrl = audioUrl,
        audioMediaId = audioMediaId?.takeIf { it.isNotBlank() },
        durationMs = durationMs,
        status = status,
        visible = visible,
        liked = liked,
        disliked = disliked,
        collected = collected,
        playCount = playCount,
        likeCount = likeCount,
        createTimeMs = createTime,
        trigger = trigger,
        timedLyrics = timedLyrics,
        instrumental = instrumental,
        generationId = generationId?.takeIf { it.isNotBlank() },
        takenDown = takenDown,
    )
}
