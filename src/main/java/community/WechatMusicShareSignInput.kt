package community

/**
 * In-memory inputs required to prepare one WeChat music share.
 */
data class WechatMusicShareSignInput(
    val songId: String,
    val landingUrl: String,
    val singerName: String,
    val thumbDataHash: String,
    val hdAlbumThumbFileHash: String,
)
