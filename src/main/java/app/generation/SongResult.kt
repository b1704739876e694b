/*
 * Holds one song result, where every field except songId, title and subtitle may be null.
 */
package app.generation

data class SongResult(
    val songId: String,
    val title: String,
    val subtitle: String,
    val audioUrl: String?,
    val coverUrl: String?,
    val durationMs: Long?,
    val trigger: String?,
    val timedLyrics: List<*>?,
    val instrumental: Boolean?,
) {
    /**
     * Output is labelled ResultSong rather than with the class name.
     */
    override fun toString(): String =
        "ResultSong(songId=$songId, title=$title, subtitle=$subtitle, audioUrl=$audioUrl, coverUrl=$coverUrl" +
            ", durationMs=$durationMs, trigger=$trigger, timedLyrics=$timedLyrics, instrumental=$instrumental)"
}
