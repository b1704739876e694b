package app.share2

/** 生成分享链接时上报所需的歌曲 id, 页面 (surface) 与分享方式 (detail). */
internal data class ShareSurface(
    val songId: String,
    val surface: String,
    val detail: String,
)
