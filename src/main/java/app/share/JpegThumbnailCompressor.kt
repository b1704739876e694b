/*
 * Encodes a loaded bitmap as a square JPEG that stays strictly under a byte limit. The center
 * square of the source is redrawn onto a white bitmap at each size from 512 down to 128 pixels,
 * and each size is tried at qualities from 90 down to 30. The first encoding that fits is
 * returned. A thrown error logs and returns null, and so does running out of combinations.
 */
package app.share

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import java.io.ByteArrayOutputStream

/**
 * Produces JPEG bytes under a byte budget. The thumbnail loader owns image loading; this class only
 * owns bitmap resizing/quality selection.
 */
internal class JpegThumbnailCompressor : ImageEncoder {
    override fun encode(candidate: Renderer, maximumBytes: Int): ByteArray? {
        // Only an AndroidLoadedBitmap candidate yields a bitmap; any other candidate returns null
        // without encoding.
        val source = (candidate as? AndroidLoadedBitmap)?.bitmap() ?: return null
        // Center crop to a square before resizing.
        val edge = minOf(source.width, source.height)
        // An empty source has no square to crop, so nothing is encoded.
        if (edge <= 0) return null
        // For a 1000x600 source the edge is 600, giving the crop (200, 0, 800, 600).
        val from = Rect(
            (source.width - edge) / 2,
            (source.height - edge) / 2,
            (source.width + edge) / 2,
            (source.height + edge) / 2,
        )
        bitmapSizes.forEach { pixels ->
            val bitmap = Bitmap.createBitmap(pixels, pixels, Bitmap.Config.ARGB_8888)
            try {
                Canvas(bitmap).apply {
                    // JPEG keeps no alpha, so transparent areas are filled white before drawing.
                    drawColor(Color.WHITE)
                    drawBitmap(source, from, Rect(0, 0, pixels, pixels), Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG))
                }
                jpegQualities.forEach { quality ->
                    val bytes = ByteArrayOutputStream().use { stream ->
                        if (!bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream)) return@use null
                        stream.toByteArray()
                    } ?: return@forEach
                    // At most 49 encodings run, 7 sizes times 7 qualities, with larger sizes
                    // preferred over higher quality.
                    if (bytes.size < maximumBytes) return bytes
                }
            } catch (throwable: Throwable) {
                ShareLogger.logError("compressSquareJpeg: failed, error=${throwable::class.java.simpleName}")
                return null
            } finally {
                // Runs on every exit, including the early returns, so each attempt's bitmap is
                // freed.
                bitmap.recycle()
            }
        }
        return null
    }

    private companion object {
        val jpegQualities = intArrayOf(90, 80, 70, 60, 50, 40, 30)
        val bitmapSizes = intArrayOf(512, 448, 384, 320, 256, 192, 128)
    }
}
