/*
 * Describes one remote image request: create trims the URL, derives its cache key, enables the
 * blurred artwork placeholder only for cover namespaces and turns off CDN size variants for avatar
 * namespaces. toBlurPlaceholder then yields a second, small request for that placeholder.
 */
package app.image

data class RemoteImage(
    val url: String,
    val cacheKey: String? = null,
    val usesArtworkPlaceholder: Boolean = false,
    val blurPlaceholderUrl: String? = null,
    val usesCdnSizeVariant: Boolean = true,
) {
    /**
     * Returns null when no placeholder URL was derived; the placeholder's key gets '|blur-32'
     * appended so it is cached apart from the full image, and its other flags take their defaults.
     */
    fun toBlurPlaceholder(): RemoteImage? {
        val placeholderUrl = blurPlaceholderUrl ?: return null
        return RemoteImage(
            url = placeholderUrl,
            cacheKey = cacheKey?.let { "$it|blur-32" },
        )
    }

    override fun toString(): String {
        return "HHRemoteImage(url=$url, cacheKey=$cacheKey, usesArtworkPlaceholder=$usesArtworkPlaceholder, " +
            "blurPlaceholderUrl=$blurPlaceholderUrl, usesCdnSizeVariant=$usesCdnSizeVariant)"
    }

    companion object {
        fun create(
            namespace: String,
            identity: String,
            url: String?,
        ): RemoteImage? {
            val normalizedUrl = url?.trim()?.takeIf { it.isNotEmpty() } ?: return null
            val usesArtworkPlaceholder = ThumbnailUrls.isCoverNamespace(namespace)
            return RemoteImage(
                url = normalizedUrl,
                cacheKey = CacheKeys.buildCacheKey(namespace, identity, normalizedUrl),
                usesArtworkPlaceholder = usesArtworkPlaceholder,
                blurPlaceholderUrl = if (usesArtworkPlaceholder) ThumbnailUrls.buildPlaceholderUrl(normalizedUrl) else null,
                usesCdnSizeVariant = !CacheKeys.isAvatarNamespace(namespace),
            )
        }
    }
}
