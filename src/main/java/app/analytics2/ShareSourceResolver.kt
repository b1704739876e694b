/*
 * Returns the trimmed, lowercased source when it is non-blank, even if it is outside
 * allowedSources. Otherwise it returns the fallback, but only when that is an allowed value, and
 * null in every other case.
 */
package app.analytics2

object ShareSourceResolver {
    private val allowedSources = setOf("tab", "template", "make_same")

    fun resolveSource(source: String?, fallback: String?): String? {
        val normalizedSource = normalizeSource(source)
        if (normalizedSource != null) return normalizedSource
        val normalizedFallback = normalizeSource(fallback)
        return normalizedFallback.takeIf { it in allowedSources }
    }

    private fun normalizeSource(value: String?): String? {
        return value?.trim()?.lowercase()?.takeIf { it.isNotEmpty() }
    }
}
