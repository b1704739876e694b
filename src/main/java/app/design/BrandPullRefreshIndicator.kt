/*
 * Draws a pull-to-refresh header whose visibility and status text depend on the pull progress and
 * the refreshing flag, stacking the logo above a one-line status in a faded, centred column.
 */
package app.design

import app.resources.AppStrings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Pull-to-refresh header showing the brand logo and a status line for the
 * current pull progress. Nothing is shown while idle.
 */
@Composable
fun BrandPullRefreshIndicator(
    progress: Float,
    refreshing: Boolean,
    modifier: Modifier = Modifier,
    testTag: String = "brand_pull_refresh",
) {
    // Progress outside 0..1 is clamped, so an overscrolled pull of 1.4 reads as 1 and shows the
    // ready text.
    val clamped = progress.coerceIn(0f, 1f)
    // Returns before composing anything when there is no pull and no refresh, so the header takes
    // no space while idle.
    if (clamped <= 0f && !refreshing) return
    // Refreshing wins over progress: a refresh at progress 0.3 still shows the refreshing text,
    // and otherwise only a full pull shows the ready text.
    val statusText = when {
        refreshing -> stringResource(AppStrings.pullRefreshRefreshing)
        clamped >= 1f -> stringResource(AppStrings.pullRefreshReady)
        else -> stringResource(AppStrings.pullRefreshPulling)
    }
    Column(
        modifier = modifier
            .fillMaxWidth()
            .alpha(0.8f)
            .testTag(testTag),
        verticalArrangement = Arrangement.spacedBy(
            space = 4.dp,
            alignment = Alignment.CenterVertically,
        ),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Brand logo above the status text
        BrandPullRefreshLogo(animate = refreshing)
        Text(
            text = statusText,
            color = Color.White,
            fontSize = 12.sp,
            textAlign = TextAlign.Center,
            lineHeight = 16.sp,
        )
    }
}
