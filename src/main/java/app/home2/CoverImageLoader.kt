/*
 * Prefetches a cover image for a home recommendation item, sized to the display. The primary
 * constructor takes the size source and the request runner as functions; the Context constructor
 * wires them to display metrics and ArtworkLoader. Each prefetch reads the size afresh, then hands
 * the image and size to the executor, which returns a cancellable request or null.
 */
package app.home2

import android.content.Context
import android.util.DisplayMetrics
import app.device2.DeviceInfo
import app.image.ArtworkLoader
import app.image.RemoteImage
import feed.HomeRecommendationPreloadItem

class CoverImageLoader(
    private val targetSizeProvider: () -> TargetSize,
    private val requestExecutor: ImageRequestExecutor
) : CoverSource {

    constructor(context: Context) : this(
        targetSizeProvider = { computeTargetSize(context) },
        requestExecutor = { image, target -> loadCover(context, image, target) }
    )

    companion object {
        private fun computeTargetSize(context: Context): TargetSize {
            val displayMetrics: DisplayMetrics = context.resources.displayMetrics
            return TargetSize(
                width = DeviceInfo.getWidthPixels(displayMetrics),
                height = DeviceInfo.getHeightPixels(displayMetrics)
            )
        }

        private fun loadCover(
            context: Context,
            image: RemoteImage,
            target: TargetSize
        ): ImageRequest? {
            // Only one image is asked for, so singleOrNull yields its handle, or null when the
            // loader returns none or more than one.
            val handle = ArtworkLoader.loadImages(
                context = context,
                images = listOf(image),
                widthPx = target.width,
                heightPx = target.height
            ).singleOrNull()
            // Cancelling the request cancels the underlying handle.
            return handle?.let { ImageRequest(it::cancel) }
        }
    }

    override fun prefetch(item: HomeRecommendationPreloadItem): ImageRequest? {
        // With no image for the item's id and URL, the executor is never called.
        val image = RemoteImage.create("cover", item.contentId, item.coverUrl) ?: return null
        return requestExecutor.execute(image, targetSizeProvider())
    }
}
