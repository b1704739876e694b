/*
 * Pairs a title with its lyrics text, both non-null.
 */
package music.create

data class LyricsResult(val title: String, val lyrics: String)
