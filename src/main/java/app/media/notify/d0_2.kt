/*
 * Attribution values for one playback; source defaults to unknown, others absent.
 */
package app.media.notify

data class ProductPlaybackAttributionContext(
    val source: String = "unknown",
    val refId: String? = null,
    val templateId: String? = null,
    val sourceModule: String? = null,
)
