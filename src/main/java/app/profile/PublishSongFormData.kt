package app.profile

/** The fields of the publish-song form, prefilled from the song and its remote detail. */
data class PublishSongFormData(
    val songId: String,
    val title: String,
    val prompt: String?,
    val lyrics: String?,
    val coverUrl: String?,
    val coverMediaId: String?,
)
