package app.profile

/** Download details for one song. */
data class SongDownload(
    val url: String?,
    val title: String,
    val authorUserId: String?,
    val authorNickname: String?,
    val format: String,
    val watermark: String?,
    val status: String,
    val failureCode: String?,
)
