/*
 * Builds a download file name from a song title, format and optional author, replacing characters
 * file systems reject and using fixed fallback names when a part is emptied; a blank format
 * becomes mp3.
 */
package app.profile

object FileNameFormatter {
    fun buildFileName(
        title: String,
        format: String,
        authorNickname: String?,
    ): String {
        val normalizedFormat = format.lowercase().ifBlank { "mp3" }
        val baseName = sanitizeFileName(
            raw = title,
            fallback = if (normalizedFormat == "lrc") "lyrics" else "audio",
        )
        val artist = authorNickname?.let { sanitizeFileName(it, fallback = "") }.orEmpty()
        // Title "A/B", author "X" and format "MP3" give "X - A_B.mp3".
        val basename = if (artist.isEmpty()) baseName else "$artist - $baseName"
        return "$basename.$normalizedFormat"
    }

    /** Replaces characters not allowed in file names; falls back when nothing is left. */
    private fun sanitizeFileName(raw: String, fallback: String): String =
        raw
            .replace(Regex("[\\\\/:*?\"<>|]+"), "_")
            .trim()
            .ifEmpty { fallback }
}
