package app.profile

/** Generation and songs to open in the creation result detail. */
data class CreationResultDetailEntry(
    val generationId: String,
    val generationStatus: String,
    val songs: List<CreationResultSong>,
    val initialSongId: String?,
)
