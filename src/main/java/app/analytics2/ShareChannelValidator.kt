/*
 * Trims and lowercases channels and surfaces, throwing IllegalArgumentException when a channel is
 * empty or a surface is outside SongActionValidator.allowedSurfaces.
 */
package app.analytics2

object ShareChannelValidator {
    fun normalizeChannel(channel: String): String {
        val normalized = channel.trim().lowercase()
        require(normalized.isNotEmpty()) { "Empty share channel" }
        return normalized
    }

    fun validateSurface(surface: String): String {
        val normalized = surface.trim().lowercase()
        require(normalized in SongActionValidator.allowedSurfaces) {
            "Undocumented share channel surface: $surface"
        }
        return normalized
    }
}
