/*
 * Pairs a playlist song with an Int index as one value.
 */
package app.profile2

import community.PlaylistSong

data class PlaylistSongAction(
    val song: PlaylistSong,
    val index: Int
)
