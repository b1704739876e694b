/*
 * Builds the sign-in screen as three layers stacked in one Box: a cropped background image, a dark
 * vertical gradient over it, and an inset content area. The content is a scrolling column pinned
 * to the bottom, holding the title, one button per entry of methods in list order, and a
 * terms/privacy line with two URL links. A dismiss control is overlaid on the content only when
 * onClose is given. Control leaves the screen only through callbacks: a button passes its own
 * AuthMethod to onMethodSelect, and either dismiss control calls onClose. The extension at the end
 * turns a LoginProvider into the AuthMethod the screen lists.
 */
package auth.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.devicephone.LoginProvider
import app.resources.AppStrings
import app.resources.DrawableIds
import privacy.AppLinks

/**
 * Full-screen sign-in presentation: a background image darkened toward the
 * bottom, the title, the ordered [methods], a terms/privacy line, and an
 * optional Skip / close button. The screen draws only the chrome — what
 * tapping a method *does* is caller business, provided through
 * [onMethodSelect].
 *
 * Test tags are exposed as resource ids: `auth_skip`, `auth_close`.
 *
 * Every user-facing string comes from [AppStrings].
 */
@Composable
public fun SignInScreen(
    methods: List<AuthMethod>,
    onClose: (() -> Unit)? = null,
    showSkip: Boolean = false,
    onMethodSelect: (AuthMethod) -> Unit = {},
) {
    // Underlined link style for the terms / privacy links.
    val linkStyles = TextLinkStyles(
        SpanStyle(
            color = Color(0xFFB0B0B0),
            textDecoration = TextDecoration.Underline,
        ),
    )
    // Box draws its children in order, so the image, the gradient and the content stack upward
    // from back to front. Setting testTagsAsResourceId here on the root lets the testTag values
    // set further down show up as resource ids.
    Box(
        modifier = Modifier.fillMaxSize().semantics { testTagsAsResourceId = true },
        contentAlignment = Alignment.TopStart,
    ) {
        // Background art with a dark wash toward the bottom.
        Image(
            painter = painterResource(DrawableIds.signInBackground),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )
        // matchParentSize takes the Box's size without adding to its measurement. The gradient
        // stops are fractions of the height: at 800 px it stays clear down to 240 px, blends over
        // the middle, and is solid dark from 560 px down.
        Box(
            modifier = Modifier
                .matchParentSize()
                .background(
                    Brush.verticalGradient(
                        0.30f to Color.Transparent,
                        0.70f to Color(0xFF111111),
                    ),
                ),
        )

        // BoxWithConstraints is used so that maxHeight can be read after the status bar and
        // navigation bar padding has been taken off.
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding(),
        ) {
            // verticalScroll gives its content unbounded height, so this captured bound is the
            // only thing that makes the column fill the screen.
            val contentMinHeight = maxHeight
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    // At least the full available height, so the content is
                    // pinned to the bottom; scrolls when it does not fit.
                    .heightIn(min = contentMinHeight)
                    .padding(horizontal = 20.dp),
                verticalArrangement = Arrangement.Bottom,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // With bottom arrangement, any spare height goes above this spacer. When the
                // content is taller than the screen, the spacer still keeps 64 dp clear at the
                // top, where the dismiss control is drawn.
                Spacer(Modifier.height(64.dp))
                // This title text is also what the column is measured around when there are no
                // methods.
                Text(
                    text = stringResource(AppStrings.signInTitle),
                    color = Color.White,
                    fontSize = 24.sp,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                )
                // Together with the 12 dp between buttons, this sets the fixed spacing. Only the
                // gap above the top spacer grows with the screen height.
                Spacer(Modifier.height(44.dp))

                // An empty methods list leaves this column with zero height, so the legal line
                // sits right under the title gap.
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Each lambda captures its own method, so a tap reports exactly the entry that
                    // was drawn, including when the list holds the same method more than once.
                    methods.forEach { method ->
                        AuthMethodButton(
                            method,
                            backgroundColor = Color.White,
                            contentColor = Color(0xFF111111),
                        ) { onMethodSelect(method) }
                    }
                }

                // The line is built from four string resources in a fixed order, and no spaces are
                // added between them. Any spacing between the words must come from the resources
                // themselves.
                Text(
                    text = buildAnnotatedString {
                        append(stringResource(AppStrings.termsPrefix))
                        // Only the termsLink text carries this URL annotation. Tapping it opens
                        // the URL through Compose's default URI handling.
                        withLink(LinkAnnotation.Url(AppLinks.userAgreementUrl(), linkStyles)) {
                            append(stringResource(AppStrings.termsLink))
                        }
                        // The joining word is appended outside both withLink blocks, so it stays
                        // plain grey text.
                        append(stringResource(AppStrings.and))
                        // This second link uses the same underlined style as the terms link.
                        withLink(LinkAnnotation.Url(AppLinks.privacyPolicyUrl(), linkStyles)) {
                            append(stringResource(AppStrings.privacyLink))
                        }
                    },
                    modifier = Modifier
                        .padding(top = 24.dp, bottom = 28.dp),
                    color = Color(0xFF7D7D7D),
                    fontSize = 12.sp,
                    textAlign = TextAlign.Center,
                )
            }

            // Skip overlays top-END. When both would show, Skip replaces
            // the close button, so there is a single dismiss control.
            if (onClose != null && showSkip) {
                // This is reached only when onClose is non-null, so showSkip on its own shows
                // nothing. Padding placed before clickable sits outside the tap area. The padding
                // after it widens the touch target by 8 dp on each side and 14 dp above and below.
                Text(
                    text = stringResource(AppStrings.skip),
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(top = 6.dp, end = 16.dp)
                        .clickable(role = Role.Button, onClick = onClose)
                        .testTag("auth_skip")
                        .padding(horizontal = 8.dp, vertical = 14.dp),
                    color = Color.Gray,
                    fontSize = 14.sp,
                )
            } else if (onClose != null) {
                // Close icon at top-START whenever the screen is dismissible.
                Box(
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .padding(start = 16.dp, top = 6.dp)
                        .size(44.dp)
                        .clickable(role = Role.Button, onClick = onClose)
                        .testTag("auth_close"),
                    contentAlignment = Alignment.CenterStart,
                ) {
                    // The 26 dp icon sits at the start of the 44 dp clickable box. Its content
                    // description is the control's only accessibility label.
                    Image(
                        painter = painterResource(DrawableIds.close),
                        contentDescription = stringResource(AppStrings.closeDescription),
                        modifier = Modifier.size(26.dp),
                    )
                }
            }
        }
    }
}

/** Map a platform [LoginProvider] to its auth-sheet display identity. */
public fun LoginProvider.toSignInMethod(): AuthMethod = when (this) {
    // The when has no else branch, so every LoginProvider value must be mapped here or this
    // expression does not compile.
    LoginProvider.GOOGLE -> AuthMethod.Google
    LoginProvider.APPLE -> AuthMethod.Apple
    LoginProvider.OTP_SMS -> AuthMethod.Otp
}
