/*
 * Draws a full-size overlay that dims whatever lies beneath it and stacks a small icon above a
 * grey message, both centered in the available space.
 */
package app.profile.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.resources.AppStrings
import app.resources.DrawableIds

/**
 * Full-screen dimmed overlay with an icon and a centered message for a taken-down profile.
 */
@Composable
fun ProfileTakenDownOverlay() {
    // Medium grey for the message text, which stays readable against the 80% black backdrop.
    val warnColor = Color(0xFF7D7D7D)
    // spacedBy with CenterVertically puts 6dp between the icon and the text and centers the pair
    // vertically as a group; the 4dp horizontal padding keeps wrapped text off the edges.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.8f))
            .padding(horizontal = 4.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The icon has a null content description, so screen readers rely on the message text.
        Image(
            painter = painterResource(DrawableIds.profileTakenDownIcon),
            contentDescription = null,
            modifier = Modifier.size(20.dp),
        )
        // An 18sp line height over 14sp text keeps wrapped lines of the centered message evenly
        // spaced.
        Text(
            text = stringResource(AppStrings.profileTakenDownMessage),
            color = warnColor,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center,
            lineHeight = 18.sp,
        )
    }
}
