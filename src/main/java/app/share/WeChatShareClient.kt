/*
 * Provides WeChat sharing. getSession builds a new WeChat API object and sender on every call, and
 * isActive reports whether the WeChat package is installed and enabled, treating any failure as
 * false. runWhenReady hands the block to a WeChatRefreshObserver backed by an
 * AndroidReceiverRegistrar.
 */
package app.share

import android.app.Application
import com.tencent.mm.opensdk.openapi.WXAPIFactory

internal class WeChatShareClient(
    private val application: Application,
    private val appId: String,
) : ShareHost {
    private val holder =
        WeChatRefreshObserver(
            registrar = AndroidReceiverRegistrar(application),
        )

    override fun getSession(): ShareTarget {
        val api = WXAPIFactory.createWXAPI(application, appId, true)
        return WeChatShareSender(api, appId)
    }

    override fun isActive(): Boolean =
            runCatching {
                application.packageManager
                    .getApplicationInfo(WECHAT_PACKAGE_NAME, 0)
                    .enabled
            }.getOrElse { false }

    override fun runWhenReady(block: () -> Unit) {
        holder.register(block)
    }

    companion object {
        private const val WECHAT_PACKAGE_NAME: String = "com.tencent.mm"
    }
}
