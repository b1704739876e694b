/*
 * Pairs a LyricsDraftState with an integer cursor value.
 */
package music.create

data class LyricsInsertionResult(
    val state: LyricsDraftState,
    val cursor: Int,
)
