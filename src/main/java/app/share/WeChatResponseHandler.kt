/*
 * Turns WeChat SDK responses into registry outcomes: success completes the request, user cancel
 * cancels it, and every other error code fails it with CALLBACK_FAILED.
 */
package app.share

import app.share.api.ShareErrorCode
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX

internal object WeChatResponseHandler {
    fun handleResponse(
        response: BaseResp,
        registry: RequestRegistry = RequestRegistry.instance
    ): Boolean {
        // Any other response type returns false, so the caller can handle it elsewhere.
        if (response !is SendMessageToWX.Resp) return false
        
        val requestId = response.transaction.orEmpty()
        when (response.errCode) {
            BaseResp.ErrCode.ERR_OK -> registry.complete(requestId)
            BaseResp.ErrCode.ERR_USER_CANCEL -> registry.cancel(requestId)
            else -> registry.fail(requestId, ShareErrorCode.CALLBACK_FAILED)
        }
        // Returns true even when the registry found no matching request, because the registry's
        // results are ignored.
        return true
    }
}
