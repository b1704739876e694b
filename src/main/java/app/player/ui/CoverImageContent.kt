/*
 * Draws a recommendation's cover at full width and the given height, cropped to fill, with its
 * bottom edge faded out. Nothing is emitted while transitioning is true. The fade draws the image
 * into its own layer and then masks that layer with a vertical gradient.
 */
package app.player.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import app.image.CrossfadeImage as CrossfadeImageByNamespace

@Composable
private fun CoverContent(
    content: RecommendationContentUiState,
    coverHeight: Dp,
    transitioning: Boolean,
) {
    if (!transitioning) {
        CrossfadeImageByNamespace(
            url = content.coverUrl,
            cacheNamespace = "cover",
            cacheKey = content.contentId,
            modifier = Modifier
                .fillMaxWidth()
                .height(coverHeight)
                .testTag("recommendation_cover")
                .graphicsLayer {
                    // An offscreen layer is needed so that DstIn masks only this image's pixels;
                    // without it the mask would also cut into whatever is drawn behind the cover.
                    compositingStrategy = CompositingStrategy.Offscreen
                }
                .drawWithCache {
                    // Fade the bottom edge of the cover out to transparent.
                    val gradient = Brush.verticalGradient(
                        colorStops = *arrayOf(
                            0f to Color.Black,
                            0.7683f to Color.Black,
                            0.9868f to Color.Transparent,
                            1f to Color.Transparent,
                        ),
                    )
                    // DstIn keeps the drawn image only where the gradient is opaque. On a 300dp
                    // cover, the image is fully visible down to about 230dp, fades out by about
                    // 296dp, and is clear below that.
                    onDrawWithContent {
                        drawContent()
                        drawRect(
                            brush = gradient,
                            blendMode = BlendMode.DstIn,
                        )
                    }
                },
            contentScale = ContentScale.Crop,
            contentDescription = content.contentId,
        )
    }
}
