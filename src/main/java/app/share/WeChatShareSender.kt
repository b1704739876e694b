package app.share

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.openapi.IWXAPI

internal class WeChatShareSender(
    private val api: IWXAPI,
    private val appId: String,
) : ShareTarget {
    /**
     * Every read calls registerApp again.
     */
    override val isAvailable: Boolean
        get() = api.registerApp(appId)

    override val version: Int
        get() = api.wxAppSupportAPI

    override fun openSession(request: WeChatShareRequest): ShareSession? {
        val req: SendMessageToWX.Req = request.toRequest()
        // A checkArgs that throws counts as failure, so bad requests return null instead of
        // propagating.
        return if (runCatching { req.checkArgs() }.getOrDefault(false)) {
            ShareSession { api.sendReq(req) }
        } else {
            logInfo("final OpenSDK request rejected before send")
            null
        }
    }
}
