/*
 * Draws a row with an icon and a "generating" label followed by an animated ellipsis. A remembered
 * counter steps through 1, 2, 3 on a fixed timer. The label is rebuilt from that count on every
 * recomposition.
 */
package app.lyrics.editor

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import app.design.AnnotatedLabel
import app.resources.DrawableIds
import app.resources.ResourceIds
import kotlinx.coroutines.delay

/**
 * Vertical padding applied inside the image's 16 dp height, so the drawn icon area is smaller than
 * its slot.
 */
private val indicatorVerticalPadding = 4.75.dp

@Composable
fun GeneratingLineIndicator(modifier: Modifier = Modifier) {
    val dots = rememberEllipsisDotCount()
    val label = stringResource(ResourceIds.generatingLineLabel)
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(LyricsEditorScreenKt.buttonHeight)
            .testTag("create_lyrics_page_generating_line"),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Image(
            painter = painterResource(DrawableIds.generatingLineIcon),
            contentDescription = null,
            modifier = Modifier
                .padding(vertical = indicatorVerticalPadding)
                .size(width = 34.dp, height = 16.dp),
        )
        // Always appends exactly three dots so the text width never changes while animating. For
        // example, with dots = 2 there are two dots in the error colour and one in the background
        // colour.
        val annotated = buildAnnotatedString {
            append(label)
            withStyle(SpanStyle(color = LyricsEditorScreenKt.errorColor)) {
                append(".".repeat(dots))
            }
            withStyle(SpanStyle(color = LyricsEditorScreenKt.screenBackground)) {
                // These dots are painted in the screen background colour, so they take up space
                // but cannot be seen. The count is 3 - dots, which is never negative because dots
                // stays in 1..3.
                append(".".repeat(3 - dots))
            }
        }
        AnnotatedLabel(
            text = annotated,
            modifier = Modifier.weight(1f).align(Alignment.CenterVertically),
            style = LyricsEditorScreenKt.titleTextStyle,
        )
    }
}

// Cycles the visible dot count through 1..3 every 400 ms.
@Composable
private fun rememberEllipsisDotCount(): Int {
    // Starts at 1, so at least one dot is always visible.
    val dotIndex = remember { mutableStateOf(1) }
    // The Unit key starts the loop once when the indicator enters composition. Compose cancels it
    // when the indicator leaves.
    LaunchedEffect(Unit) {
        // The first value stays on screen for a full interval before the first step.
        delay(400L)
        while (true) {
            // Wraps 3 back to 1: (3 % 3) + 1 = 1, and (1 % 3) + 1 = 2.
            dotIndex.value = (dotIndex.value % 3) + 1
            delay(400L)
        }
    }
    return dotIndex.value
}
