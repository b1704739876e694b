package app.share

import android.graphics.Bitmap

/** A share image loaded as an Android bitmap. */
internal class AndroidLoadedBitmap(private val bitmap: Bitmap) : Renderer {
    fun bitmap(): Bitmap = bitmap
}
