package music.create

/**
 * 歌词生成结果数据类
 *
 * 用于表示歌词生成操作的结果，包含歌词结果和错误信息
 *
 * @property result 歌词结果对象，可能为 null
 * @property errorCode 错误代码，可能为 null
 * @property errorMessage 错误消息，可能为 null
 */
data class LyricsGenerationOutcome(
    val result: LyricsResult?,
    val errorCode: String?,
    val errorMessage: String?,
)
