/*
 * Draws one Text per line of the lyrics inside a vertically scrolling Column. Every line gets the
 * same padding, colour and size, so the caller's modifier shapes only the column.
 */
package common

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Untimed lyrics: the text line by line in a scrolling column, nothing highlighted. Each line
 * carries [testTag] when one is given.
 */
@Composable
fun PlainLyricsText(
    text: String,
    modifier: Modifier = Modifier,
    testTag: String? = null,
) {
    // rememberScrollState keeps the scroll offset across recompositions. The caller's modifier
    // comes first in the chain, ahead of the scroll.
    Column(modifier = modifier.verticalScroll(rememberScrollState())) {
        // lines() splits on \n, \r\n and \r, so "a\n\nb" gives three rows with an empty middle
        // one, and an empty text still gives one empty row.
        text.lines().forEach { line ->
            val lineModifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 4.dp)
            // With a testTag, every row carries the same tag, so a test finds all the lines by it
            // rather than one.
            Text(
                text = line,
                modifier = testTag?.let { lineModifier.testTag(it) } ?: lineModifier,
                color = Color(0xFFE8E8E8),
                fontSize = 16.sp,
                lineHeight = 24.sp,
            )
        }
    }
}
