package app.media2

import coil3.size.Dimension
import coil3.util.Logger
import geometry.Size

internal class WideImageFilter(
    coverImage: Logger,
) : MediaFilter {

    // Both sides must exceed 100 px; a side without a pixel value counts as unbounded.
    override fun matches(size2: Size): Boolean {
        val width = (size2.width as? Dimension.Pixels)?.px ?: Int.MAX_VALUE
        val height = (size2.height as? Dimension.Pixels)?.px ?: Int.MAX_VALUE

        // A side of exactly 100 px fails, so 101×100 is rejected and 101×101 passes.
        return width > 100 && height > 100
    }

    override fun isAvailable(): Boolean {
        return ExploreTag.isSupported(null)
    }

    companion object
}
