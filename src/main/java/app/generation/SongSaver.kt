/*
 * Turns playlist songs into Song entries and passes them to SongCreationController, either to
 * recreate the song or to reference it. Both entry points skip unavailable songs and share one
 * mapping. Each entry is tagged PublicContent when the current playlist is public, else
 * OwnedPrivate.
 */
package app.generation

import app.home2.Song
import app.resources.ResourceIds
import community.PlaylistSong

internal class SongSaver(
    private val references: SongCreationController,
    private val submission: GenerationController,
    private val currentPlaylistIsPublic: () -> Boolean,
    private val localized: (Int, Array<out Any?>) -> String,
) {
    private fun currentVisibility(): ContentVisibility = if (currentPlaylistIsPublic()) {
        ContentVisibility.PublicContent
    } else {
        ContentVisibility.OwnedPrivate
    }


    /**
     * Ids are negative and differ by position, so position 3 gives -2003. A blank songId becomes
     * null.
     */
    private fun buildEntry(song: PlaylistSong, position: Int): Song {
        return Song(
            id = -2000 - position,
            title = song.title,
            artist = song.artist,
            sub = localized(ResourceIds.generation_song_like_count_format, arrayOf(song.playCount)),
            src = localized(ResourceIds.generation_playlist_source, arrayOf()),
            lyrics = emptyList(),
            coverUrl = song.coverUrl,
            audioUrl = song.audioUrl,
            songId = song.songId.takeIf(String::isNotBlank),
            durationMs = song.durationMs,
            liked = song.liked,
            likeCount = song.likeCount,
            userId = song.authorId
        )
    }

    /**
     * Recreates the song from the built entry. Unavailable songs are dropped with no effect.
     */
    fun insertSong(song: PlaylistSong, position: Int) {
        if (song.isUnavailable) return
        val entry = buildEntry(song, position)
        references.recreateSong(entry, false, currentVisibility())
    }

    fun updateSong(song: PlaylistSong, position: Int) {
        if (song.isUnavailable) return
        val entry = buildEntry(song, position)
        references.referenceSongFrom(entry, currentVisibility())
    }
}
