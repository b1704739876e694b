package image.painter

import image.painter.RemoteImagePainter.ImageStateHolder
import p5.e_2
import p5.f_2

public interface PainterLoader {

    public suspend fun loadPainter(
        loader: b5.r_2,
        request: f_2
    ): ImageStateHolder

    public object DEFAULT : PainterLoader {
        override suspend fun loadPainter(
            loader: b5.r_2,
            request: f_2
        ): ImageStateHolder = when (val result = loader.a(request)) {
            is p5.r_2 -> ImageStateHolder.ImageSuccess(
                painter = result.b().toPainter(request.c()),
                result = result
            )
            is e_2 -> ImageStateHolder.Failure(
                painter = result.b()?.toPainter(request.c()),
                result = result,
            )
        }
    }

    public companion object HOLDER {
        /**
         * JvmField lets Java read defaultLoader as a plain field without a getter.
         */
        @JvmField
        public val defaultLoader: PainterLoader = DEFAULT
    }
}
