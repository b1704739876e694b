/*
 * Turns an image request into an AsyncImagePainter state. The default runs the request on the
 * given loader and wraps the result with a painter built by toPainter.
 */
package image.painter

import coil3.ImageLoader
import coil3.compose.AsyncImagePainter
import coil3.request.ErrorResult
import coil3.request.ImageRequest
import coil3.request.SuccessResult

public interface PainterLoader {

    public suspend fun loadPainter(
        loader: ImageLoader,
        request: ImageRequest
    ): AsyncImagePainter.State

    public object DEFAULT : PainterLoader {
        /**
         * Coil's result is either SuccessResult or ErrorResult, so the when needs no else. An
         * error without a fallback image yields a null painter.
         */
        override suspend fun loadPainter(
            loader: ImageLoader,
            request: ImageRequest
        ): AsyncImagePainter.State = when (val result = loader.execute(request)) {
            is SuccessResult -> AsyncImagePainter.State.Success(
                painter = result.image.toPainter(request.context),
                result = result
            )
            is ErrorResult -> AsyncImagePainter.State.Error(
                painter = result.image?.toPainter(request.context),
                result = result,
            )
        }
    }

    public companion object HOLDER {
        @JvmField
        public val defaultLoader: PainterLoader = DEFAULT
    }
}
