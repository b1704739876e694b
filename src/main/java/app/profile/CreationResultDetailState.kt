/*
 * Holds the songs of one generation and which one is selected; the selected song is looked up by
 * its id.
 */
package app.profile

data class CreationResultDetailState(
    val generationId: String,
    val generationStatus: String,
    val songs: List<CreationResultSongItem>,
    val selectedSongId: String?,
    val playbackRequest: CreationResultPlaybackRequest?,
    val shouldClose: Boolean = false,
) {
    /**
     * Returns null when selectedSongId is null or when no song has that id.
     */
    fun findSelectedSong(): CreationResultSong? = songs
        .firstOrNull { it.song.songId == selectedSongId }
        ?.song
}
