/*
 * Turns a SocialShareRequest into a QqSharePayload for the single channel this handler is built
 * with and sends it through the QqShareRouter. The router's progress callbacks are then mapped to
 * ShareStatus results on the caller's listener. Readiness is whatever the router reports for that
 * channel.
 */
package app.share

import app.share.api.SharePlatform
import app.share.api.ShareErrorCode
import app.share.api.ShareResultListener
import app.share.api.ShareStatus
import app.share.api.SocialShareRequest
import app.share.result.Result2

internal abstract class ShareRequestHandler2(
    private val channel: SharePlatform,
    private val client: QqShareRouter,
    private val appName: String,
    private val fallbackImagePath: () -> String?,
) : ShareSender {
    override fun isReady(): Boolean = client.canHandle(channel)

    override fun startShare(request: SocialShareRequest, listener: ShareResultListener): Result2<Unit> {
        // A request for any other channel is rejected before anything is built.
        if (request.channel != channel) {
            return ShareUrlUtils.toErrorResult(ShareErrorCode.SDK_LAUNCH_FAILED)
        }

        // A blank or whitespace-only thumbnail becomes null, and only then does the payload fall
        // back to a local image path.
        val thumbnailUrl = request.thumbnailUrl?.trim()?.takeIf { it.isNotEmpty() }
        // Audio is only shared as music on QQ.
        val audioUrl = ShareUrlUtils.sanitizeHttpUrl(request.audioUrl)?.takeIf { channel == SharePlatform.QQ }
        // fallbackImagePath is invoked only when there is no thumbnail URL, so imageUrl and
        // localImagePath are never both set.
        val routeMessage = QqSharePayload(
            requestId = request.requestId,
            channel = channel,
            type = if (channel == SharePlatform.QQ && audioUrl != null) {
                ShareContentType.MUSIC
            } else {
                ShareContentType.LINK
            },
            title = request.title,
            summary = request.text,
            targetUrl = request.landingUrl,
            audioUrl = audioUrl,
            imageUrl = thumbnailUrl,
            localImagePath = if (thumbnailUrl == null) fallbackImagePath() else null,
            appName = appName,
        )

        return client.route(
            routeMessage,
            object : ShareProgressListener {
                // onCancel reports CANCELLED and onError reports FAILED with CALLBACK_FAILED,
                // matching how QqShareClient forwards QQ cancel and error callbacks.
                override fun onCancel() {
                    listener.onShareResult(request.requestId, channel, ShareStatus.CANCELLED, null)
                }

                override fun onComplete() {
                    listener.onShareResult(request.requestId, channel, ShareStatus.COMPLETED, null)
                }

                override fun onError() {
                    listener.onShareResult(request.requestId, channel, ShareStatus.FAILED, ShareErrorCode.CALLBACK_FAILED)
                }
            },
        )
    }
}
