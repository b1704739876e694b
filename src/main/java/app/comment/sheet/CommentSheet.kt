package app.comment.sheet

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.design.AppShapes
import app.resources.R
import kotlin.math.round

@Composable
private fun AuthorLine(
    author: String,
    showBadge: Boolean = false,
) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(
            text = author,
            color = Color(0xFFACACAC),
            fontSize = 12.sp,
            fontWeight = FontWeight.Normal,
        )
        // The badge is only added when showBadge is true, so by default only the author name
        // shows.
        if (showBadge) {
            Text(
                text = stringResource(R.string.comment_topic_post_badge),
                modifier = Modifier
                    .clip(AppShapes.defaultShape)
                    .background(Color(0x1AFE6849))
                    .padding(horizontal = 6.dp, vertical = 1.dp),
                color = Color(0xFFFE6849),
                fontSize = 10.sp,
            )
        }
    }
}

@Composable
private fun CommentActionRow(
    tag: String,
    label: String,
    iconRes: Int,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(52.dp)
            .clickable(onClick = onClick)
            .testTag(tag)
            .padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Icon(
            painter = painterResource(iconRes),
            contentDescription = label,
            modifier = Modifier.size(20.dp),
            tint = Color.Unspecified,
        )
        Text(
            text = label,
            color = Color(0xFFE8E8E8),
            fontSize = 14.sp,
            fontWeight = FontWeight.Normal,
            lineHeight = 18.sp,
        )
    }
}

/**
 * Counts below 1_000 print as-is, and negative counts print as "0".
 */
private fun formatCount(count: Int): String = when {
    // Millions must be checked before thousands, or 2_000_000 would format as "2000k".
    count >= 1_000_000 -> formatWithSuffix(count / 1_000_000f, "m")
    count >= 1_000 -> formatWithSuffix(count / 1_000f, "k")
    else -> count.coerceAtLeast(0).toString()
}

// Rounds to one decimal place and drops the fraction when it is zero.
private fun formatWithSuffix(value: Float, suffix: String): String {
    val rounded = round(value * 10f) / 10f
    // A whole rounded value is printed through toInt, so 2_000 gives "2k" rather than "2.0k";
    // 1_040 rounds to 1.0 and also gives "1k".
    return if (rounded % 1f == 0f) "${rounded.toInt()}$suffix" else "$rounded$suffix"
}

private val scrimColor = Color(0xFF020202)
