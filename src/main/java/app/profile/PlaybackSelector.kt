package app.profile

/** Chooses the playback queue and start index from a user's MySong library. */
object PlaybackSelector {
    fun select(songs: List<MySong>, selectedSongId: String): MySongPlaybackSelection? {
        val playable = songs.filter { !it.takenDown && !it.audioUrl.isNullOrBlank() }
        // The index is taken in the filtered list, so a taken-down or URL-less selection returns
        // null.
        val selectedIndex = playable.indexOfFirst { it.songId == selectedSongId }
        if (selectedIndex < 0) return null
        return MySongPlaybackSelection(
            songs = playable,
            startIndex = selectedIndex,
        )
    }
}
