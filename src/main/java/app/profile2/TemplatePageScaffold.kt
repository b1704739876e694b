/*
 * Stacks a creation template's cover and title in one padded, rounded dark card. The caller's
 * modifier comes before the card's own sizing. Children align bottom-start, so the full-size image
 * fills the card while the title strip sits along its lower edge.
 */
package app.profile2

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.design.noRippleClickable
import app.image.CachedAsyncImage
import music.create.CreationHomeTemplate

/**
 * One creation-home template card of the Create page's pager: the template's cover filling a
 * rounded card, its title over a dark fade at the bottom. onAddPageId runs once when the card is
 * first shown (for each card key); a tap selects the template.
 */
@Composable
internal fun TemplatePageScaffold(
    template: CreationHomeTemplate,
    modifier: Modifier,
    onAddPageId: () -> Unit,
    onSelectTemplate: () -> Unit,
) {
    // Keyed on cardKey, the effect does not rerun on recomposition. It runs again if the key
    // changes or the card leaves composition and returns.
    LaunchedEffect(template.cardKey) { onAddPageId() }
    // Padding comes before clip, so the inset stays outside the rounded shape. Clip comes before
    // background, so the dark fill is rounded and shows wherever the cover has not drawn.
    Box(
        modifier = modifier
            .fillMaxSize()
            .padding(horizontal = 24.dp, vertical = 16.dp)
            .clip(RoundedCornerShape(20.dp))
            .background(Color(0xFF1A1A1A))
            .testTag("template_card")
            .noRippleClickable(onClick = onSelectTemplate),
        contentAlignment = Alignment.BottomStart,
    ) {
        // The cache key falls back to cardKey when the template has no cover image id. Crop fills
        // the whole card and cuts off the overflow.
        CachedAsyncImage(
            url = template.coverUrl,
            cacheNamespace = "template-cover",
            cacheKey = template.coverImageId ?: template.cardKey,
            contentDescription = template.title,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )
        // Declared after the image, so it draws on top. Its height is the title plus 20 dp
        // padding, fading from clear to 70% black.
        Box(
            Modifier
                .fillMaxWidth()
                .background(Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = 0.7f))))
                .padding(20.dp),
        ) {
            Text(
                text = template.title,
                color = Color.White,
                fontSize = 20.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
