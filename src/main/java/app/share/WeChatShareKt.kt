/*
 * Turns a share request into a WeChat SDK send request and stores album art behind a content URI
 * for it. buildSendRequest maps the request's media variant to an SDK media object and wraps it in
 * a message with title, description and thumbnail. It adds signature fields only for signed music
 * video and picks the session or timeline scene from the destination. cacheAlbumThumb writes bytes
 * under a hash-based name and grants read access on the URI; the logging helpers swallow any
 * logger exception.
 */
package app.share

import android.app.Application
import android.content.Intent
import androidx.core.content.FileProvider
import app.log.AppLogger
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXMusicObject
import com.tencent.mm.opensdk.modelmsg.WXMusicVideoObject
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import java.io.File
import java.security.MessageDigest

internal fun logInfo(message: String) {
    runCatching { AppLogger.info("WeChatShareSDK", message) }
}

internal fun logDebug(message: String) {
    runCatching { AppLogger.debug("WeChatShareSDK", message) }
}

internal fun logWarning(message: String) {
    runCatching { AppLogger.warn("WeChatShareSDK", message) }
}

/**
 * Lowercase hex SHA-256 with two characters per byte, so the 32-byte digest becomes 64 characters;
 * it is used as a file name derived from the content.
 */
internal fun digestHex(bytes: ByteArray): String =
    MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

/**
 * Build and validate the request payload.
 */
internal fun buildSendRequest(
    request: WeChatShareRequest,
    musicObjectFactory: (ShareContent.Music) -> WXMusicObject = { media ->
        WXMusicObject().apply {
            musicUrl = media.musicUrl
            musicDataUrl = media.musicDataUrl
        }
    },
): SendMessageToWX.Req {
    val mediaObject: WXMediaMessage.IMediaObject = when (val media = request.media) {
        is ShareContent.Webpage -> WXWebpageObject(media.webpageUrl)
        is ShareContent.Music -> {
            // The factory parameter lets callers supply the music object; both a false checkArgs
            // result and an exception count as invalid.
            val musicObject = musicObjectFactory(media)
            val validMusicBody = runCatching { musicObject.checkArgs() }.getOrDefault(false)
            if (validMusicBody) {
                musicObject
            } else {
                logWarning("music messageBody rejected; falling back to webpage")
                // The fallback reuses musicUrl as the page address, so a rejected music share
                // still points at the track URL.
                WXWebpageObject(media.musicUrl)
            }
        }

        is ShareContent.UnsignedMusicVideo -> WXMusicVideoObject().apply {
            musicUrl = media.musicUrl
            musicDataUrl = media.musicDataUrl
            singerName = media.singerName
            duration = media.durationMilliseconds
            identification = media.identification
        }

        is ShareContent.SignedMusicVideo -> WXMusicVideoObject().apply {
            musicUrl = media.musicUrl
            musicDataUrl = media.musicDataUrl
            singerName = media.singerName
            duration = media.durationMilliseconds
            albumName = media.albumName
            musicGenre = media.musicGenre
            issueDate = media.issueDate
            identification = media.identification
            hdAlbumThumbFilePath = media.hdAlbumThumbFilePath
            hdAlbumThumbFileHash = media.hdAlbumThumbFileHash
        }
    }
    val wechatMessage = WXMediaMessage(mediaObject).apply {
        title = request.title
        description = request.description
        thumbData = request.thumbnailData
        // Signed music video also carries the thumbnail hash and message signature, and both music
        // video kinds copy identification into messageExt as well as the media object.
        when (val media = request.media) {
            is ShareContent.SignedMusicVideo -> {
                thumbDataHash = media.thumbDataHash
                msgSignature = media.messageSignature
                messageExt = media.identification
            }

            is ShareContent.UnsignedMusicVideo -> messageExt = media.identification
            is ShareContent.Webpage,
            is ShareContent.Music,
            -> Unit
        }
    }
    logDebug("messageBody prepared, destination=${request.destination.name}, mediaType=${mediaObject::class.java.simpleName}")
    return SendMessageToWX.Req().apply {
        transaction = request.transaction
        message = wechatMessage
        // The when expression must cover every ShareScope value, so a new scope fails to compile
        // until it is mapped here.
        scene = when (request.destination) {
            ShareScope.SESSION -> SendMessageToWX.Req.WXSceneSession
            ShareScope.TIMELINE -> SendMessageToWX.Req.WXSceneTimeline
        }
    }
}

/**
 * Persist album art and return a FileProvider reference.
 */
internal fun cacheAlbumThumb(application: Application, bytes: ByteArray): String? {
    return runCatching {
        val directory = File(application.cacheDir, "wechat-share").apply { mkdirs() }
        // Identical bytes map to the same name and writeBytes overwrites, so caching one image
        // repeatedly keeps a single file.
        val file = directory.resolve("${digestHex(bytes)}.jpg")
        file.writeBytes(bytes)
        // The authority is the package name plus ".fileprovider"; if no provider matches it, this
        // throws and the function returns null.
        val uri = FileProvider.getUriForFile(
            application,
            "${application.packageName}.fileprovider",
            file,
        )
        application.grantUriPermission(
            "com.tencent.mm",
            uri,
            Intent.FLAG_GRANT_READ_URI_PERMISSION,
        )
        uri.toString()
    }.onFailure { failure ->
        logInfo("album thumbnail cache failed, error=${failure::class.java.simpleName}")
    }.getOrNull()
}
