/*
 * Wraps a media3 BitmapLoader so system media artwork is requested at 256 by 256 through
 * ArtworkUrls.resizeUrl, falling back to the original uri when the resized load fails. Every
 * loaded or decoded bitmap passes through validateBitmap, which turns a null or one-pixel result
 * into a failed future, so the fallback also triggers on those results.
 */
package app.media.notify

import android.graphics.Bitmap
import android.net.Uri
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.MoreExecutors
import app.image.ArtworkLoader as ArtworkUrls
import java.io.IOException
import androidx.media3.common.util.BitmapLoader

class SystemArtworkLoader(private val delegate: BitmapLoader) : BitmapLoader {
    override fun supportsMimeType(mimeType: String): Boolean = delegate.supportsMimeType(mimeType)

    override fun loadBitmap(uri: Uri): ListenableFuture<Bitmap> {
        val resizedUri = Uri.parse(ArtworkUrls.resizeUrl(uri.toString(), 256, 256))
        return delegate.loadBitmap(resizedUri)
            .transformArtwork()
            .let { primary ->
                if (resizedUri == uri) {
                    primary
                } else {
                    // Any Exception from the resized load, including the IOException from
                    // validateBitmap, switches to reloadOriginal on the calling thread.
                    Futures.catchingAsync(
                        primary,
                        Exception::class.java,
                        { reloadOriginal(uri, it) },
                        MoreExecutors.directExecutor(),
                    )
                }
            }
    }

    override fun decodeBitmap(data: ByteArray): ListenableFuture<Bitmap> =
        delegate.decodeBitmap(data)
            .transformArtwork()

    private fun reloadOriginal(uri: Uri, @Suppress("UNUSED_PARAMETER") cause: Exception): ListenableFuture<Bitmap> =
        delegate.loadBitmap(uri)
            .transformArtwork()

    private fun ListenableFuture<Bitmap>.transformArtwork(): ListenableFuture<Bitmap> =
        Futures.transformAsync(this, ::validateBitmap, MoreExecutors.directExecutor())

    private fun validateBitmap(bitmap: Bitmap?): ListenableFuture<Bitmap> =
        if (bitmap != null && (bitmap.width > 1 || bitmap.height > 1)) {
            Futures.immediateFuture(bitmap)
        } else {
            Futures.immediateFailedFuture(IOException("Invalid system artwork dimensions"))
        }
}
