/*
 * Starts a 512 by 512 artwork load for a share cover and returns a CoverHandle that can only
 * cancel what was started. When RemoteImage.create returns null, nothing loads and the handle
 * cancels nothing.
 */
package app.share2

import android.content.Context
import app.image.ArtworkLoader
import app.image.RemoteImage

/** 加载分享封面, 返回可取消加载请求的句柄. */
class CoverShareProvider(private val context: Context) : ShareCoverProvider {
    override fun loadShareCover(contentId: String, url: String?): CoverHandle {
        // A blank contentId falls back to the url as the image identity, and a null url turns that
        // fallback into an empty string.
        val resolvedId = contentId.ifBlank { url.orEmpty() }
        val requests = RemoteImage.create(
            namespace = "share-cover",
            identity = resolvedId,
            url = url,
        )?.let {
            ArtworkLoader.loadImages(context, listOf(it), widthPx = 512, heightPx = 512)
        }.orEmpty()
        return CoverHandle { requests.forEach { it.cancel() } }
    }
}
