package app.share2

import app.share.result.Result2

/** 请求分享链接, 结果 (成功时为完整链接) 通过回调返回. */
fun interface ShareLinkSource {
    fun requestLink(onResult: (Result2<String>) -> Unit)
}
