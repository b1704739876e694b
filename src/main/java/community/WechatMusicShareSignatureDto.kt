/*
 * Decodes a WeChat music share signature in which any field may be absent, filling blanks and
 * zeros from the defaults, and turns it into a WechatMusicShareSignature through toResult. Callers
 * get either the signature or a business error, never a partly filled signature.
 */
package community

import app.share.result.AppError
import app.share.result.Result2
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Serialized WeChat music share signature; every field is optional. */
@Serializable
@SerialName("com.fenridor.music.community.WechatMusicShareSignatureDto")
internal data class WechatMusicShareSignatureDto(
    val openAppId: String = "",
    val title: String = "",
    val description: String = "",
    val musicUrl: String = "",
    val musicDataUrl: String = "",
    val singerName: String = "",
    val duration: Int = 0,
    val albumName: String = "",
    val musicGenre: String = "",
    val issueDate: Long = 0,
    val identification: String = "",
    val thumbDataHash: String = "",
    val hdAlbumThumbFileHash: String = "",
    val msgSignature: String = "",
) {
    /** Returns the signature, or an invalid_data error when a required field is blank. */
    fun toResult(): Result2<WechatMusicShareSignature> {
        // Seven strings must be non-blank and duration must be positive; description, albumName,
        // musicGenre, issueDate and the two hashes may keep their defaults. For example, a payload
        // without duration decodes to 0 and fails.
        val valid =
            openAppId.isNotBlank() &&
                title.isNotBlank() &&
                musicUrl.isNotBlank() &&
                musicDataUrl.isNotBlank() &&
                singerName.isNotBlank() &&
                duration > 0 &&
                identification.isNotBlank() &&
                msgSignature.isNotBlank()
        return if (valid) {
            // Copies every field unchanged, so the optional fields can still hold their empty or
            // zero defaults.
            Result2.Success(
                WechatMusicShareSignature(
                    openAppId = openAppId,
                    title = title,
                    description = description,
                    musicUrl = musicUrl,
                    musicDataUrl = musicDataUrl,
                    singerName = singerName,
                    duration = duration,
                    albumName = albumName,
                    musicGenre = musicGenre,
                    issueDate = issueDate,
                    identification = identification,
                    thumbDataHash = thumbDataHash,
                    hdAlbumThumbFileHash = hdAlbumThumbFileHash,
                    msgSignature = msgSignature,
                ),
            )
        } else {
            // Gives one error for every failed check, without naming which field was blank or
            // zero.
            Result2.Failure(
                AppError.ApiBusiness(
                    code = "invalid_data",
                    message = "Server returned an invalid signature",
                ),
            )
        }
    }
}
