/*
 * Adapts the WeChat OpenSDK API to ShareTarget: availability comes from registering appId, and a
 * share request is built, checked, then wrapped in a ShareOutcome that calls sendReq.
 */
package app.share

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.openapi.IWXAPI

internal class WeChatShareSender(
    private val api: IWXAPI,
    private val appId: String,
) : ShareTarget {
    override fun isAvailable(): Boolean = api.registerApp(appId)

    override fun getVersion(): Int = api.wxAppSupportAPI

    override fun openSession(request: WeChatShareRequest): ShareOutcome? {
        val req: SendMessageToWX.Req = buildSendRequest(request)
        // If checkArgs throws, this counts as a failed check, so null is returned.
        return if (runCatching { req.checkArgs() }.getOrDefault(false)) {
            ShareOutcome { api.sendReq(req) }
        } else {
            logInfo("final OpenSDK request rejected before send")
            null
        }
    }
}
