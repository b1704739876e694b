/*
 * Builds a solid-color 512-pixel square JPEG once and caches its bytes for all later calls.
 */
package app.media.notify

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import java.io.ByteArrayOutputStream

object PlaceholderArtwork {
    private var bytes: ByteArray? = null

    /**
     * Synchronized so concurrent first calls do not both render the image.
     */
    @Synchronized
    fun getBytes(): ByteArray {
        bytes?.let { return it }

        val placeholderSize = 512
        val bitmap = Bitmap.createBitmap(placeholderSize, placeholderSize, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val paint = Paint().apply {
            color = -14211286
        }
        canvas.drawRect(0f, 0f, placeholderSize.toFloat(), placeholderSize.toFloat(), paint)

        val output = ByteArrayOutputStream()
        output.use { stream ->
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream)
            bytes = stream.toByteArray()
        }
        // The bitmap is no longer needed once its JPEG bytes are stored.
        bitmap.recycle()

        return bytes!!
    }
}
