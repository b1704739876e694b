package com.fenridor.music.android.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import app.share.WeChatResponseHandler
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/**
 * The activity the WeChat SDK returns to (<appId>.wxapi.WXEntryActivity): a share's result goes to
 * WeChatResponseHandler, which settles the request waiting for it. It has no screen of its own.
 */
class WXEntryActivity : Activity(), IWXAPIEventHandler {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handle(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handle(intent)
    }

    private fun handle(intent: Intent) {
        // The same app id and signature check as the share client (ShareBridgeInstaller).
        WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true).handleIntent(intent, this)
        finish()
    }

    override fun onReq(req: BaseReq) = Unit

    override fun onResp(resp: BaseResp) {
        WeChatResponseHandler.handleResponse(resp)
    }
}
