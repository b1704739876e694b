package app.share2

/** 分享封面的预加载入口: 按内容 id 与封面地址开始加载. */
fun interface ShareCoverProvider {
    fun loadShareCover(contentId: String, url: String?): CoverHandle
}

/** 一次封面加载的句柄, cancel 取消仍在进行的请求. */
fun interface CoverHandle {
    fun cancel()
}
