/*
 * Converts Coil images and Compose canvases into the painter and Android canvas types that drawing
 * code needs.
 */
package image.painter

import android.content.Context
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter
import coil3.BitmapImage
import coil3.DrawableImage
import coil3.Image
import coil3.asDrawable
import coil3.compose.ImagePainter
import com.google.accompanist.drawablepainter.DrawablePainter

/**
 * Bitmaps become a BitmapPainter that uses filterQuality. Drawables are mutate()d so the painter's
 * changes stay off other users of that resource. Other Image types fall back to ImagePainter,
 * which ignores filterQuality.
 */
public fun Image.toPainter(
    context: Context,
    filterQuality: FilterQuality = DrawScope.DefaultFilterQuality
): Painter = when (this) {
    is BitmapImage -> BitmapPainter(
        image = bitmap.asImageBitmap(),
        filterQuality = filterQuality
    )
    is DrawableImage -> DrawablePainter(
        asDrawable(context.resources).mutate()
    )
    else -> ImagePainter(this)
}

public fun Canvas.toNativeCanvas(): android.graphics.Canvas =
    this.nativeCanvas
