/*
 * Shows an empty-state column, with an icon above a centred caption and fixed spacing and text
 * styling.
 */
package app.profile.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun ProfileEmptyState(
    title: String,
    iconRes: Int,
    iconSize: Dp = 50.dp,
    modifier: Modifier = Modifier,
    testTag: String = "mine_empty_state",
) {
    // The caller's modifier comes first, then full width, horizontal padding and the test tag. So
    // a caller's size constraints apply before the fill.
    Column(
        modifier =
            modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp)
                .testTag(testTag),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Only the width follows iconSize; the height stays at 50dp. With ContentScale.Fit the
        // image keeps its aspect ratio inside that box. For example, an iconSize of 80dp gives an
        // 80×50dp box, and a square image is drawn 50dp wide. A null contentDescription marks the
        // image as decorative.
        Image(
            painter = painterResource(iconRes),
            contentDescription = null,
            modifier = Modifier
                .width(iconSize)
                .height(50.dp),
            contentScale = ContentScale.Fit,
        )
        Spacer(Modifier.height(13.dp))
        // The colour is ARGB with alpha 0x99, a semi-transparent light grey. The text fills the
        // width so that center alignment applies across the whole padded column, including wrapped
        // lines.
        Text(
            text = title,
            modifier = Modifier.fillMaxWidth(),
            color = Color(0x99D9D9D9),
            fontSize = 14.sp,
            fontWeight = FontWeight.Normal,
            letterSpacing = 0.28.sp,
            textAlign = TextAlign.Center,
            lineHeight = 18.sp,
        )
    }
}
