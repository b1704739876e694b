package image.painter

import android.content.Context
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter
import app.imageloader.a_2
import app.imageloader.i_2
import app.imageloader.n_2
import app.imageloader.u_2

public fun n_2.toPainter(
    context: Context,
    filterQuality: FilterQuality = DrawScope.DefaultFilterQuality
): Painter = when (this) {
    is a_2 -> BitmapPainter(
        image = c().asImageBitmap(),
        filterQuality = filterQuality
    )
    is i_2 -> ed.a_2(
        u_2.a(this, context.resources).mutate()
    )
    else -> FallbackImagePainter(this)
}

public fun Canvas.toNativeCanvas(): android.graphics.Canvas =
    this.nativeCanvas
