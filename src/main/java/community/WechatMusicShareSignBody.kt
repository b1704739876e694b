package community

import kotlinx.serialization.Serializable

/**
 * Request body for signing a WeChat music share.
 */
@Serializable
data class WechatMusicShareSignBody(
    val landingUrl: String,
    val singerName: String,
    val thumbDataHash: String,
    val hdAlbumThumbFileHash: String,
)
