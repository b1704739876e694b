/*
 * Draws a full-screen column on the brand background, inset from the system bars, with the logo
 * and serif title floating in the free space above two full-width pill entries pinned near the
 * bottom. The private button helper turns styled text into a clickable pill, so both entries share
 * shape, padding and type size and differ only in label, colors, test tag and callback. No state
 * is held; the callbacks are passed through to the clicks unchanged.
 */
package auth.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.design.AppShapes
import app.design.BrandColors
import app.resources.DrawableIds
import app.resources.R
import app.resources.ResourceIds

/**
 * Landing page of a logged-out user: the logo, the hero title, and the two entries into the auth
 * flow. The screen only draws; [onSignUp] and [onLogin] decide where each entry leads.
 *
 * Test tags: `logged_out_sign_up`, `logged_out_login`.
 */
@Composable
fun LoggedOutMainScreen(
    onSignUp: () -> Unit,
    onLogin: () -> Unit,
) {
    // One scheme supplies the page fill, the title color and the colors of both entries, so the
    // sign-up text, drawn in the scheme's background color on white, always matches the page
    // behind it.
    val brandColors = BrandColors.Scheme

    // background comes before the two inset paddings, so the fill reaches under the status and
    // navigation bars while the content is inset; the 16dp horizontal padding then applies inside
    // those insets.
    Column(
        modifier =
            Modifier
                .fillMaxSize()
                .background(brandColors.background)
                .statusBarsPadding()
                .navigationBarsPadding()
                .padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The two weighted spacers center the logo and title between the top and the buttons.
        Spacer(modifier = Modifier.weight(1f))

        // A null content description marks the logo as decorative, so accessibility services skip
        // it and the title below carries the text.
        Image(
            painter = painterResource(DrawableIds.LOGO),
            contentDescription = null,
            modifier = Modifier.size(72.dp),
        )

        // A fixed gap rather than a weighted one keeps logo and title together as one group that
        // the weighted spacers move as a whole.
        Spacer(modifier = Modifier.height(24.dp))

        // The extra 8dp padding on top of the column's 16dp insets the title 24dp from each screen
        // edge; a 48sp line height on 40sp text keeps wrapped lines evenly spaced.
        Text(
            text = stringResource(ResourceIds.AUTH_HERO_TITLE),
            modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp),
            color = brandColors.foreground,
            fontSize = 40.sp,
            lineHeight = 48.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Serif,
            textAlign = TextAlign.Center,
        )

        // With equal weights the leftover height is split evenly: 400dp of free space gives 200dp
        // above the logo and 200dp between the title and the sign-up entry.
        Spacer(modifier = Modifier.weight(1f))

        // Sign-up is the primary action and gets the light fill; log-in is the outlined second.
        LoggedOutEntryButton(
            text = stringResource(R.string.logged_out_sign_up),
            backgroundColor = Color.White,
            contentColor = brandColors.background,
            tag = "logged_out_sign_up",
            onClick = onSignUp,
        )

        // Fixed 12dp gap between the two entries, unaffected by screen height.
        Spacer(modifier = Modifier.height(12.dp))

        // The log-in entry uses the scheme's surface fill with foreground text, set apart from
        // sign-up only by these two colors.
        LoggedOutEntryButton(
            text = stringResource(R.string.logged_out_login),
            backgroundColor = brandColors.surface,
            contentColor = brandColors.foreground,
            tag = "logged_out_login",
            onClick = onLogin,
        )

        // Bottom margin added above the navigation bar inset, which the column's padding already
        // keeps clear.
        Spacer(modifier = Modifier.height(40.dp))
    }
}

/**
 * testTag comes first, so the tag covers the whole pill; the vertical padding comes after
 * clickable, so the 16dp above and below the label is part of the touch area. Role.Button reports
 * the text to accessibility services as a button.
 */
@Composable
private fun LoggedOutEntryButton(
    text: String,
    backgroundColor: Color,
    contentColor: Color,
    tag: String,
    onClick: () -> Unit,
) {
    // clip precedes background and clickable so the fill and ripple follow the pill shape.
    Text(
        text = text,
        modifier =
            Modifier
                .testTag(tag)
                .fillMaxWidth()
                .clip(AppShapes.defaultShape)
                .background(backgroundColor)
                .clickable(role = Role.Button, onClick = onClick)
                .padding(vertical = 16.dp),
        color = contentColor,
        fontSize = 17.sp,
        fontWeight = FontWeight.SemiBold,
        textAlign = TextAlign.Center,
    )
}
