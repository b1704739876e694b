/*
 * Adapts Weibo share requests onto a ShareDispatch client. Each request is turned into a
 * WeiboSharePayload, and the client's cancel, complete and error callbacks become
 * ShareResultListener results tagged with the request id and WEIBO.
 */
package app.share

import app.share.api.ShareErrorCode
import app.share.api.ShareResultListener
import app.share.api.ShareStatus
import app.share.api.SharePlatform
import app.share.api.SocialShareRequest
import app.share.result.Result2

internal class WeiboShareChannel(
    private val client: ShareDispatch
) : ShareSender {
    
    override fun isReady(): Boolean = client.isReady
    
    override fun startShare(
        request: SocialShareRequest,
        listener: ShareResultListener
    ): Result2<Unit> {
        // Requests for any other platform are rejected with SDK_LAUNCH_FAILED before the client is
        // touched.
        if (request.channel != SharePlatform.WEIBO) {
            return ShareUrlUtils.toErrorResult(ShareErrorCode.SDK_LAUNCH_FAILED)
        }
        
        val payload = WeiboSharePayload(
            requestId = request.requestId,
            text = request.text,
            imageUrl = request.thumbnailUrl?.trim()?.takeIf { it.isNotEmpty() }
        )
        // The client's immediate result is returned as it is; the listener is told the final
        // status later, through these callbacks.
        return client.share(payload, object : ShareCallback {
            override fun onCancel() {
                listener.onShareResult(request.requestId, SharePlatform.WEIBO, ShareStatus.CANCELLED, null)
            }
            
            override fun onComplete() {
                listener.onShareResult(request.requestId, SharePlatform.WEIBO, ShareStatus.COMPLETED, null)
            }
            
            override fun onResult(errorCode: ShareErrorCode) {
                listener.onShareResult(request.requestId, SharePlatform.WEIBO, ShareStatus.FAILED, errorCode)
            }
        })
    }
}
