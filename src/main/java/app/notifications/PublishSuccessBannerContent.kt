/*
 * Carries the song id, title and optional cover that the publish banner shows.
 */
package app.notifications

data class PublishSuccessBannerContent(
    val songId: String,
    val title: String,
    val coverUrl: String?,
)
