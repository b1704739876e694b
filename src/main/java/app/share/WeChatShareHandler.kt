/*
 * Adapts a SocialShareRequest to a WeChatSharePayload for one ShareScope and sends it through a
 * ShareDispatcher, turning the dispatcher's four event callbacks into ShareStatus results for the
 * caller. The channel is fixed by the scope at construction. The payload carries music when the
 * request has a valid audio URL and a webpage otherwise.
 */
package app.share

import app.share.api.SharePlatform
import app.share.api.ShareErrorCode
import app.share.api.ShareResultListener
import app.share.api.ShareStatus
import app.share.api.SocialShareRequest
import app.share.result.Result2

class WeChatShareHandler(
    private val client: ShareDispatcher,
    private val destination: ShareScope,
) : ShareSender {
    private val channel: SharePlatform =
        when (destination) {
            ShareScope.SESSION -> SharePlatform.WEIXIN
            ShareScope.TIMELINE -> SharePlatform.WEIXIN_MOMENT
        }

    override fun isReady(): Boolean = client.isReady

    override fun startShare(request: SocialShareRequest, listener: ShareResultListener): Result2<Unit> {
        if (request.channel != channel) {
            return ShareUrlUtils.toErrorResult(ShareErrorCode.SDK_LAUNCH_FAILED)
        }
        // An audio URL that fails http(s) validation makes the share a plain webpage rather than
        // music.
        val audio = UrlUtils.validateUrl(request.audioUrl)
        val media: ShareContent =
            if (audio != null) {
                // An empty or blank artist falls back to the title, and either one is cut to 1024
                // characters.
                val artist = request.artist?.trim()?.takeIf { it.isNotEmpty() }?.take(1024)
                    ?: request.title.take(1024)
                // Clamped into the Int range before narrowing, so 3,000,000,000 ms becomes
                // 2,147,483,647, a negative value becomes 0, and a missing duration is 0.
                val duration = request.durationMilliseconds?.coerceIn(0L, Int.MAX_VALUE.toLong())?.toInt() ?: 0
                ShareContent.Music(
                    musicUrl = request.landingUrl,
                    musicDataUrl = audio,
                    singerName = artist,
                    durationMilliseconds = duration,
                    identification = request.contentId.take(1024),
                )
            } else {
                ShareContent.Webpage(request.landingUrl)
            }
        return client.share(
            WeChatSharePayload(
                requestId = request.requestId,
                destination = destination,
                title = request.title,
                description = request.text,
                media = media,
                thumbnailUrl = request.thumbnailUrl?.trim()?.takeIf { it.isNotEmpty() },
            ),
            object : ShareEventListener {
                // onCancel reports CANCELLED and onDismiss reports UNKNOWN. All four statuses
                // carry the same requestId and channel.
                override fun onCancel() = listener.onShareResult(request.requestId, channel, ShareStatus.CANCELLED, null)

                override fun onComplete() = listener.onShareResult(request.requestId, channel, ShareStatus.COMPLETED, null)

                // Failures keep the dispatcher's own error code rather than a fixed one.
                override fun onResult(errorCode: ShareErrorCode) =
                    listener.onShareResult(request.requestId, channel, ShareStatus.FAILED, errorCode)

                override fun onDismiss() = listener.onShareResult(request.requestId, channel, ShareStatus.UNKNOWN, null)
            },
        )
    }
}
