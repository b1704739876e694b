/*
 * Renders a blurred, cropped cover image as a decorative backdrop by passing the value and key to
 * CrossfadeImage in the "cover" cache namespace.
 */
package app.design

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.image.CrossfadeImage as CrossfadeImageByNamespace

@Composable
public fun BlurredCoverBackdrop(
    namespace: String?,
    key: String? = null,
    modifier: Modifier = Modifier,
    blurRadius: Dp = 44.dp,
) {
    // Blur is chained after the caller's modifier, and the null description keeps the backdrop out
    // of accessibility.
    CrossfadeImageByNamespace(
        url = namespace,
        cacheNamespace = "cover",
        key = key,
        contentDescription = null,
        modifier = modifier.blur(radius = blurRadius),
        contentScale = ContentScale.Crop,
        crossfade = true,
    )
}
