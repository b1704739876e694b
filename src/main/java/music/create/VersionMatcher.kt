/*
 * Checks that a configured version is a dotted number and finds the single catalog entry whose
 * displayName holds it as a whole numeric token.
 */
package music.create

internal object VersionMatcher {
    private val versionRegex = Regex("[0-9]+(?:\\.[0-9]+)*")

    fun normalizeVersion(configured: String): String? {
        val value = configured.trim()
        return value.takeIf { versionRegex.matches(it) }
    }

    /**
     * Example: "2.1" matches "Model 2.1" but not "2.10" or "2.1.3". Zero or several matches return
     * null.
     */
    fun findVersionId(version: String, catalog: List<GenerationModelVersion>): String? {
        return catalog.filter { item ->
            val display = item.displayName.orEmpty()
            versionRegex.findAll(display).any { it.value == version }
        }.singleOrNull()?.versionId
    }
}
