/*
 * Input to a share service's createTask; the validating wrapper rejects a blank requestId or
 * landingUrl.
 */
package app.share.api

data class SocialShareRequest(
    val requestId: String,
    val channel: SharePlatform,
    val contentId: String,
    val title: String,
    val text: String,
    val landingUrl: String,
    val thumbnailUrl: String?,
    val source: ShareEntrySource,
    val audioUrl: String?,
    val artist: String?,
    val durationMilliseconds: Long?,
)
