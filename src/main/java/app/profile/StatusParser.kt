/*
 * Turns raw status text into GenerationSongStatus values and numbers songs for display.
 */
package app.profile

import music.create.GenerationSongStatus

internal object StatusParser {
    fun parseStatus(status: String?): GenerationSongStatus {
        // Matching ignores surrounding whitespace and case, so " completed " gives Completed. Both
        // spellings of cancelled map to Cancelled, and null or unrecognised text gives Unknown.
        return when (status?.trim()?.uppercase()) {
            "SUBMITTED" -> GenerationSongStatus.Submitted
            "RUNNING" -> GenerationSongStatus.Running
            "STREAMING" -> GenerationSongStatus.Streaming
            "COMPLETED" -> GenerationSongStatus.Completed
            "FAILED" -> GenerationSongStatus.Failed
            "CANCELED", "CANCELLED" -> GenerationSongStatus.Cancelled
            else -> GenerationSongStatus.Unknown
        }
    }

    /**
     * displayIndex starts at 1, so three songs get 1, 2, 3.
     */
    fun withIndices(songs: List<CreationResultSong>): List<CreationResultSongItem> =
        songs.mapIndexed { index, song ->
            CreationResultSongItem(
                song = song,
                displayIndex = index + 1,
            )
        }
}
