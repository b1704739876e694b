/*
 * Provides two placeholder views, each built as a centered column: an empty state with an icon, a
 * title and an optional subtitle, and an error state with an image, a fixed message and a tappable
 * retry pill. Both take default colors from the AppTheme2 dark palette and fill the screen unless
 * the caller passes another modifier. Retrying is left entirely to the caller's onRetry callback.
 */
package app.design

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.resources.DrawableIds
import app.resources.ResourceIds

/**
 * Shared by both views for default backgrounds and text colors.
 */
private val palette = AppTheme2.DarkColors

/**
 * Centered empty-state view: an icon, a title and an optional subtitle
 * that is only shown when it is not blank.
 */
@Composable
public fun AppEmptyState(
    title: String,
    modifier: Modifier = Modifier.fillMaxSize(),
    subtitle: String = "",
    iconType: IconType = IconType.Music,
    backgroundColor: Color = palette.cardBase,
) {
    // The background is chained onto the caller's modifier, so passing a custom modifier drops
    // fillMaxSize but keeps the color.
    Column(
        modifier = modifier.background(backgroundColor),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        AppIcon(type = iconType, size = 38.dp, tint = palette.textFaint)
        Spacer(Modifier.height(14.dp))
        Text(
            text = title,
            color = palette.textPrimary,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
        )
        // isNotBlank skips a whitespace-only subtitle together with its spacer, so no stray 6dp
        // gap is left under the title.
        if (subtitle.isNotBlank()) {
            Spacer(Modifier.height(6.dp))
            Text(
                text = subtitle,
                color = palette.textFaint,
                fontSize = 13.sp,
            )
        }
    }
}

/**
 * Dark label color for the retry text, drawn over the gradientStart fill of the button.
 */
private val subtitleColor = Color(0xFF202124)

/**
 * Centered error-state view with an illustration, a message and a retry button.
 */
@Composable
public fun AppErrorState(
    onRetry: () -> Unit,
    modifier: Modifier = Modifier.fillMaxSize(),
    backgroundColor: Color = palette.cardAccent,
    contentDescription: String = "content_retry",
) {
    Column(
        modifier = modifier.background(backgroundColor),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The 45dp box centers the smaller 37.5 by 33dp image, so the icon takes up a square slot
        // in the column.
        Box(
            modifier = Modifier.size(45.dp),
            contentAlignment = Alignment.Center,
        ) {
            Image(
                painter = painterResource(DrawableIds.ic_error),
                contentDescription = null,
                modifier = Modifier.size(width = 37.5.dp, height = 33.dp),
                contentScale = ContentScale.Fit,
            )
        }

        Spacer(Modifier.height(14.dp))

        Text(
            text = stringResource(ResourceIds.content_error_message),
            color = Color.White,
            fontSize = 14.sp,
            letterSpacing = 0.28.sp,
            textAlign = TextAlign.Center,
            lineHeight = 18.sp,
        )

        Spacer(Modifier.height(62.dp))

        // Order matters here: clip comes before background so the fill is rounded, and padding
        // comes last so it widens the pill inside the clickable area. The tag value comes from
        // contentDescription so UI tests can find the button.
        Box(
            modifier = Modifier
                .height(32.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(AppTheme2.DarkColors.gradientStart)
                .testTag(contentDescription)
                .noRippleClickable(onClick = onRetry)
                .padding(horizontal = 20.dp, vertical = 0.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The label comes from a string resource; contentDescription only sets the test tag
            // and gives no accessibility label.
            Text(
                text = stringResource(ResourceIds.content_retry),
                color = subtitleColor,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                letterSpacing = 0.28.sp,
                lineHeight = 18.sp,
            )
        }
    }
}
