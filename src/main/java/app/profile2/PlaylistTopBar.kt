/*
 * Draws a compact playlist top bar whose look depends on showHeader. When it is false the bar is
 * transparent and only the round back control shows. When it is true the bar gets a near-opaque
 * card background, and the title and two square play controls fade in. Each control passes its
 * click to a member of the given AppShell, and each part has a test tag.
 */
package app.profile2

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.design.AppTheme2

// Colour palette shared by the composables of this file.
private val palette = AppTheme2.DarkColors

@Composable
internal fun PlaylistTopBar(viewModel: AppShell, title: String, showHeader: Boolean) {
    // At 0.96 alpha the card colour is just slightly see-through, while Transparent lets whatever
    // lies beneath show when the header is hidden.
    val backgroundColor = if (showHeader) {
        palette.cardBase.copy(alpha = 0.96f)
    } else {
        Color.Transparent
    }

    // Background comes before the status-bar inset padding, so the colour also fills the area
    // under the status bar.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(backgroundColor)
            .windowInsetsPadding(WindowInsets.statusBars)
            .padding(horizontal = 22.dp)
            .padding(top = 6.dp, bottom = 6.dp)
            .testTag("playlist_compact_header"),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // Shown in both states; its click calls stopPlayback on createSession.
        GlassCircle(
            testTag = "playlist_back",
            onClick = { viewModel.createSession.stopPlayback() },
            content = SecondaryScreenComposables.backIconLambda
        )

        // Weight 1 gives this box all leftover width, so the trailing buttons stay at the end even
        // while the title is faded out.
        Box(
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = 12.dp),
            contentAlignment = Alignment.CenterStart
        ) {
            // The outer row's scope is still reachable here, so the full name is used too; fading
            // in takes 180 ms and fading out 140 ms.
            androidx.compose.animation.AnimatedVisibility(
                visible = showHeader,
                enter = fadeIn(animationSpec = tween(180)),
                exit = fadeOut(animationSpec = tween(140))
            ) {
                // A long title is cut to one line with an ellipsis rather than pushing the buttons
                // aside.
                Text(
                    text = title,
                    color = palette.textPrimary,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.testTag("playlist_compact_title")
                )
            }
        }

        // Called by its full name so the RowScope overload is not picked.
        androidx.compose.animation.AnimatedVisibility(
            visible = showHeader,
            enter = fadeIn(animationSpec = tween(180)),
            exit = fadeOut(animationSpec = tween(140))
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Plays the whole list through feedController.playAll.
                squareBtn(
                    icon = SecondaryScreenComposables.playIconLambda,
                    onClick = { viewModel.feedController.playAll() },
                    contentDescription = "playlist_compact_play",
                    size = 38.dp
                )
                // Starts random playback at the same 38 dp size as the play button.
                squareBtn(
                    icon = SecondaryScreenComposables.shuffleIconSmallLambda,
                    onClick = { viewModel.feedController.playRandom() },
                    contentDescription = "playlist_compact_shuffle",
                    size = 38.dp
                )
            }
        }
    }
}
