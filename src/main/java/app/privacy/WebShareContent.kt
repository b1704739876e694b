/*
 * Describes a web page to share, with a cache key and share text derived from it on each read.
 */
package app.privacy

data class WebShareContent(
    val url: String,
    val title: String,
    val activityShare: ActivityEventReporter? = null,
) {
    /**
     * A negative hashCode gives a leading minus, as in web:-1a.
     */
    val cacheKey: String
        get() = "web:${url.hashCode().toString(16)}"

    val shareText: String
        get() = "$title\n$url"
}
