/*
 * Produces '|'-joined cache keys from a version tag, a namespace, an identity and the URL without
 * its query or fragment, and flags any namespace containing "avatar".
 */
package app.image

object CacheKeys {
    private fun sanitizeSegment(value: String, fallback: String): String {
        return value
            .trim()
            .takeIf { it.isNotEmpty() }
            ?.replace('|', '_')
            ?: fallback
    }

    fun isAvatarNamespace(namespace: String): Boolean {
        return namespace.trim().lowercase().contains("avatar")
    }

    /**
     * Returns null for a blank URL or one that is empty once the fragment and query are cut; a
     * blank identity is replaced by that normalized URL.
     */
    fun buildCacheKey(namespace: String, identity: String, url: String): String? {
        val normalizedUrl = url
            .trim()
            .takeIf { it.isNotEmpty() }
            ?.substringBefore('#')
            ?.substringBefore('?')
            ?.takeIf { it.isNotEmpty() }
            ?: return null
        return listOf(
            "hh-image-v1",
            sanitizeSegment(namespace, "remote"),
            sanitizeSegment(identity, normalizedUrl),
            normalizedUrl,
        ).joinToString("|")
    }
}
