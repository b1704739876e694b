/*
 * Pairs a CreationResultSong with a separate integer displayIndex.
 */
package app.profile

data class CreationResultSongItem(
    val song: CreationResultSong,
    val displayIndex: Int,
)
