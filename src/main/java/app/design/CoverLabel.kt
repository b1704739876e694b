/*
 * Draws a clipped box with a dark fill, a full-size placeholder and, when the id is a non-blank
 * string, an image loaded from that id drawn on top of the placeholder. The crossfade flag selects
 * one of two image loaders. Both loaders get the same id, cache namespace, optional cache key and
 * crop scaling. A null or blank id leaves only the placeholder showing.
 */
package app.design

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import app.image.ArtworkPlaceholder
import app.image.CachedAsyncImage as CachedAsyncImageNamed
import app.image.CrossfadeImage as CrossfadeImageByNamespace

@Composable
fun CoverLabel(
    modifier: Modifier = Modifier,
    radius: Dp? = null,
    id: String? = null,
    namespace: String = "cover",
    fallbackId: String? = null,
    crossfade: Boolean = false,
    showPlaceholder: Boolean = true
) {
    // A null radius clips the box to a circle, while a radius such as 8.dp gives rounded corners
    // instead.
    val shape = radius?.let { androidx.compose.foundation.shape.RoundedCornerShape(it) } ?: androidx.compose.foundation.shape.CircleShape
    Box(
        modifier = modifier
            .clip(shape)
            .background(Color(0xFF1A1A1E)),
        contentAlignment = Alignment.TopStart
    ) {
        // The placeholder is drawn first so it sits beneath the image and stays visible whenever
        // no image is drawn over it.
        ArtworkPlaceholder(Modifier.fillMaxSize())
        if (!id.isNullOrBlank()) {
            if (crossfade) {
                // The key here is fallbackId when it is set and the id itself otherwise, so the
                // key is never null.
                CrossfadeImageByNamespace(
                    url = id,
                    cacheNamespace = namespace,
                    cacheKey = fallbackId,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                    key = fallbackId ?: id
                )
            } else {
                // Only this branch receives showPlaceholder, so that flag has no effect when
                // crossfade is true.
                CachedAsyncImageNamed(
                    url = id,
                    cacheNamespace = namespace,
                    cacheKey = fallbackId,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                    blurPlaceholder = showPlaceholder
                )
            }
        }
    }
}
