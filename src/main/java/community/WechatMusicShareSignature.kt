/*
 * Carries the fields of a music share together with a message signature; it only holds values and
 * does no signing or checking itself.
 */
package community

data class WechatMusicShareSignature(
    val openAppId: String,
    val title: String,
    val description: String,
    val musicUrl: String,
    val musicDataUrl: String,
    val singerName: String,
    val duration: Int,
    val albumName: String,
    val musicGenre: String,
    val issueDate: Long,
    val identification: String,
    val thumbDataHash: String,
    val hdAlbumThumbFileHash: String,
    val msgSignature: String,
)
