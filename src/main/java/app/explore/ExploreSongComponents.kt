/*
 * Defines two stateless composables for the explore screen: a selectable category tab and a
 * one-line song metadata row. The tab stacks its label over an indicator image and reports its
 * state only through the `selected` flag and the `onClick` callback it is given. The metadata row
 * lays out the artist, a thin divider and a play icon with a count, all in one caller-supplied
 * color. Both metadata texts share the file-level `metadataTextStyle`.
 */
package app.explore

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.design.AppIcon
import app.design.IconType
import app.design.noRippleClickable
import app.resources.DrawableIds
import dialog.keyedInteraction
import dialog.markInteractive as developerInteraction

object ExploreSongComponents {
@Composable
fun ExploreCategoryTab(label: String, selected: Boolean, onClick: () -> Unit) {
    // The 44dp minimum height keeps the tap target usable even though the content is only about
    // 28dp tall (18sp line, 4dp spacer, 6dp indicator). `padding` comes after `noRippleClickable`
    // in the chain, so the horizontal padding is still inside the clickable area.
    Column(
        modifier = Modifier
            .heightIn(min = 44.dp)
            .testTag("explore_category_tab")
            .keyedInteraction(label)
            .developerInteraction()
            .noRippleClickable(onClick = onClick)
            .semantics(mergeDescendants = false) {
                // With `Role.Tab` and the selected state, accessibility services can announce the
                // tab and whether it is active; `mergeDescendants = false` leaves the child Text's
                // semantics separate.
                this.selected = selected
                role = Role.Tab
            }
            .padding(horizontal = 12.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = label,
            fontSize = 14.sp,
            lineHeight = 18.sp,
            fontWeight = if (selected) FontWeight.Medium else FontWeight.Normal,
            color = if (selected) Color.White else unselectedColor,
            maxLines = 1,
        )
        Spacer(modifier = Modifier.height(4.dp))
        // The indicator is always measured and only hidden with alpha 0, so selected and
        // unselected tabs keep the same height and a row of tabs does not shift when the selection
        // changes.
        Image(
            painter = painterResource(DrawableIds.tab_indicator),
            contentDescription = null,
            modifier = Modifier
                .size(width = 22.dp, height = 6.dp)
                .alpha(if (selected) 1f else 0f),
        )
    }
}

/**
 * `rulerColor` defaults to `color` at 30% alpha, so white text gets a 30% white divider. An
 * unspecified letter spacing falls back to the style's default.
 */
@Composable
fun ExploreSongMetadata(
    artist: String,
    playCount: String,
    color: Color,
    rulerColor: Color = color.copy(alpha = 0.3f),
    metadataLetterSpacing: TextUnit = TextUnit.Unspecified,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // `weight(1f, fill = false)` measures the artist after its fixed siblings and lets it
        // shrink but not stretch. A long name therefore ends in an ellipsis while the divider and
        // play count stay visible.
        Text(
            text = artist,
            color = color,
            fontSize = 12.sp,
            lineHeight = 16.sp,
            letterSpacing = metadataLetterSpacing,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = metadataTextStyle,
            modifier = Modifier.weight(1f, fill = false),
        )
        Box(
            modifier = Modifier
                .width(1.dp)
                .height(10.dp)
                .background(rulerColor),
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(3.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            AppIcon(type = IconType.Play, size = 12.dp, tint = color)
            // No overflow is set here, so a count too wide for the row is clipped rather than
            // ellipsized.
            Text(
                text = playCount,
                color = color,
                fontSize = 12.sp,
                lineHeight = 16.sp,
                letterSpacing = metadataLetterSpacing,
                maxLines = 1,
                style = metadataTextStyle,
            )
        }
    }
}

}

/**
 * With font padding turned off and the line height centered and untrimmed, the 12sp text sits
 * vertically centered in its 16sp line, in line with the 12dp play icon.
 */
private val metadataTextStyle: TextStyle = TextStyle(
    platformStyle = PlatformTextStyle(includeFontPadding = false),
    lineHeightStyle = LineHeightStyle(
        trim = LineHeightStyle.Trim.None,
        alignment = LineHeightStyle.Alignment.Center,
    ),
)

private val unselectedColor = Color(0xFF7D7D7D)
