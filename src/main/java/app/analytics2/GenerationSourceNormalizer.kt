/*
 * Trims and upper-cases a generation source, so " remix" becomes "REMIX"; anything outside the
 * three allowed values throws IllegalArgumentException.
 */
package app.analytics2

object GenerationSourceNormalizer {
    private val allowedSources = setOf("ORIGINAL", "REMIX", "REUSE")

    fun normalizeSource(source: String): String {
        val normalized = source.trim().uppercase()
        require(normalized in allowedSources) { "Unsupported generation source: $source" }
        return normalized
    }
}
