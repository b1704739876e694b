package app.profile.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource

/**
 * The tier artwork behind the top of a membership page: full width, its height set by
 * [aspectRatio] (width / height), decorative only.
 */
@Composable
internal fun MembershipBackdrop(imageRes: Int, aspectRatio: Float, modifier: Modifier = Modifier) {
    Image(
        painter = painterResource(imageRes),
        contentDescription = null,
        modifier = modifier.fillMaxWidth().aspectRatio(aspectRatio),
        contentScale = ContentScale.Crop,
    )
}
