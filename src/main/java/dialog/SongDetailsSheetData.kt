package dialog

/**
 * Display data for a song details sheet. The labels and texts arrive ready to show, and the
 * nullable fields, such as the play template's name, cover and id or the copied messages, may be
 * null.
 */
data class SongDetailsSheetData(
    val songId: String?,
    val title: String,
    val artist: String,
    val coverUrl: String?,
    val modelLabel: String?,
    val createdAtLabel: String?,
    val aiGeneratedLabel: String,
    val promptTitle: String,
    val prompt: String,
    val lyricsTitle: String,
    val lyrics: String,
    val playTemplateName: String?,
    val playTemplateCoverUrl: String?,
    val playTemplateBizId: String?,
    val promptCopiedMessage: String?,
    val lyricsCopiedMessage: String?
)
