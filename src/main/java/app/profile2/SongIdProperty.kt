/*
 * Function object that returns a playlist song's id.
 */
package app.profile2

import community.PlaylistSong

private object SongIdProperty : (PlaylistSong) -> String {
    override fun invoke(p1: PlaylistSong): String = p1.songId
}
