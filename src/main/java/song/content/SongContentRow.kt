/*
 * Decodes a song's content record with kotlinx serialization and turns it into a
 * SongContentSnapshot. Along the way it tidies a few fields and maps the nested creator and
 * timed-lyric rows into their snapshot types.
 */
package song.content

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.contentOrNull

/**
 * Every property has a default, so a JSON object missing any key still decodes. The serial name
 * fixes the type's serialized identifier apart from its Kotlin package.
 */
@Serializable
@SerialName("com.fenridor.music.song.SongContentRow")
data class SongContentRow(
    val bizId: String = "",
    val title: String? = null,
    val model: String? = null,
    val createTime: Long? = null,
    val prompt: String? = null,
    val lyrics: String? = null,
    val coverUrl: String? = null,
    val coverMediaId: String? = null,
    val audioUrl: String? = null,
    val audioMediaId: String? = null,
    val durationMs: Long? = null,
    val creator: SongContentCreatorRow? = null,
    val trigger: String? = null,
    val timedLyrics: List<SongTimedLyricRow>? = null,
    val instrumental: Boolean? = null,
    val templateBizId: String? = null,
) {
    /**
     * Trimmed model and templateBizId become null when empty, so " " gives null and " v3 " gives
     * "v3". A createTime of zero or less becomes null, and lyrics go through normalize only when
     * present.
     */
    fun toSnapshot(): SongContentSnapshot =
        SongContentSnapshot(
            songId = bizId,
            title = title,
            model = model?.trim()?.takeIf { it.isNotEmpty() },
            createdAtMs = createTime?.takeIf { it > 0L },
            prompt = prompt,
            lyrics = lyrics?.let { normalize(it) },
            coverUrl = coverUrl,
            coverMediaId = coverMediaId,
            audioUrl = audioUrl,
            audioMediaId = audioMediaId,
            durationMs = durationMs,
            creator =
                creator?.let {
                    // contentOrNull turns a JSON null userId into null rather than the text
                    // "null".
                    SongContentCreator(
                        userId = it.userId?.contentOrNull,
                        nickname = it.nickname,
                        avatarUrl = it.avatarUrl,
                    )
                },
            trigger = trigger,
            timedLyrics = timedLyrics?.map { it.toLyricLine() },
            instrumental = instrumental,
            templateBizId = templateBizId?.trim()?.takeIf { it.isNotEmpty() },
        )
}
