/*
 * Turns a music mode into "vocal" or "instrumental" after trimming and lower-casing, so " Vocal"
 * becomes "vocal"; other values throw IllegalArgumentException.
 */
package app.analytics2

object MusicModeNormalizer {
    private val allowedMusicModes = setOf(
        "vocal",
        "instrumental",
    )

    fun normalizeMusicMode(musicMode: String): String {
        val normalized = musicMode.trim().lowercase()
        require(normalized in allowedMusicModes) { "Unsupported inspiration music_mode: $musicMode" }
        return normalized
    }
}
