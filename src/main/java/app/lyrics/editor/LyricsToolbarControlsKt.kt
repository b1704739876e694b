/*
 * Draws two small lyrics-editor toolbar pieces: a character counter, shown as the count in an
 * accent color followed by a fixed "/5000" in gray, and a 40 dp square tappable icon button
 * holding a 24 dp image. The counter draws nothing when disabled. The button stays on screen when
 * disabled, passes the flag on to tapClickable, and tints its icon with the same gray as the limit
 * instead of the caller's color.
 */
package app.lyrics.editor

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.design.tapClickable

@Composable
internal fun LyricsCharacterCount(count: Int, enabled: Boolean) {
    // Returning early emits no Text at all, rather than an empty one.
    if (!enabled) {
        return
    }
    val countText = buildAnnotatedString {
        withStyle(SpanStyle(color = characterCountColor)) {
            append(count.toString())
        }
        withStyle(SpanStyle(color = characterLimitColor)) {
            // The limit is a fixed literal and the count is not clamped, so 5200 shows as
            // 5200/5000.
            append("/5000")
        }
    }
    Text(
        text = countText,
        fontSize = 12.sp,
        letterSpacing = 0.24.sp,
        lineHeight = 16.8.sp
    )
}

@Composable
internal fun UndoRedoButton(
    iconRes: Int,
    testTag: String,
    enabled: Boolean,
    tint: Color,
    onClick: () -> Unit
) {
    Box(
        modifier = Modifier
            .size(40.dp)
            .tapClickable(enabled = enabled, onClick = onClick)
            .testTag(testTag),
        contentAlignment = Alignment.Center
    ) {
        Image(
            painter = painterResource(iconRes),
            contentDescription = null,
            modifier = Modifier.size(24.dp),
            colorFilter = ColorFilter.tint(if (enabled) tint else disabledColor)
        )
    }
}

private val characterCountColor = Color(0xFFFE6849)
private val characterLimitColor = Color(0xFF434343)
private val disabledColor = Color(0xFF434343)
