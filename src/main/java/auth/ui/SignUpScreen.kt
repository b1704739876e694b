/*
 * Renders a sign-up screen in Jetpack Compose with a skip action at the top right, a centered
 * serif title and a column of authentication-method buttons. Below the buttons is a legal footer
 * with two tappable links. SignUpScreen owns the layout and colors. It passes each method to
 * AuthMethodButton with colors chosen by list position and a click lambda that reports that method
 * back through onMethodSelected. Apart from remembered lambdas and link URLs, no state is kept.
 */
package auth.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withLink
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.design.AppShapes
import app.design.BrandColors
import app.resources.ResourceIds
import privacy.AppLinks

@Composable
fun AuthMethodButton(
    method: AuthMethod,
    backgroundColor: Color,
    contentColor: Color,
    onClick: () -> Unit,
) {
    // Both test tags come from the lowercased method name, so a method named EMAIL yields
    // "auth_method_email" and "auth_email".
    val methodTag = method.name.lowercase().let { "auth_method_$it" }
    val methodActionTag =
        method.name
            .lowercase()
            .let { "auth_$it" }
    // Modifier order matters here. Clip comes before background so the fill takes the rounded
    // shape. The second tag sits after clickable, so it lands on the clickable node while the
    // first tags the whole row. Padding comes last, so it is inside the clickable area and the
    // whole row, including its margins, responds to taps.
    val modifier =
        Modifier
            .testTag(methodTag)
            .fillMaxWidth()
            .clip(AppShapes.defaultShape)
            .background(backgroundColor)
            .clickable(onClick = onClick)
            .testTag(methodActionTag)
            .padding(horizontal = 20.dp, vertical = 16.dp)

    // When the method is not enabled, the icon is drawn in its own resource colors instead of
    // being tinted to contentColor; clicking is not affected by this flag.
    val colorFilter = if (method.enabled) ColorFilter.tint(contentColor) else null

    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Image(
            painter = painterResource(method.iconRes),
            contentDescription = null,
            modifier = Modifier.size(24.dp),
            colorFilter = colorFilter,
        )
        // The label takes all width left over by the icon and the trailing spacer. Text centered
        // in that width is therefore centered in the row.
        Text(
            text = stringResource(method.labelRes),
            modifier = Modifier.weight(1f),
            color = contentColor,
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
        )
        // This spacer mirrors the 24dp icon. With 14dp spacing on each side, the label has 38dp of
        // offset on both ends, which keeps it visually centered.
        Spacer(modifier = Modifier.width(24.dp))
    }
}

@Composable
fun SignUpScreen(
    methods: List<AuthMethod>,
    onUserTermsClick: () -> Unit = {},
    onMethodSelected: (AuthMethod) -> Unit = {},
) {
    val brandColors = BrandColors.Scheme

    Column(
        modifier =
            Modifier
                .fillMaxSize()
                .background(brandColors.secondary)
                .statusBarsPadding()
                .navigationBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top,
        ) {
            // Tapping this pill invokes onUserTermsClick. Padding is applied after clickable, so
            // the whole pill is the tap target.
            Text(
                text = stringResource(ResourceIds.AUTH_SKIP_BUTTON),
                modifier =
                    Modifier
                        .clip(AppShapes.defaultShape)
                        .background(Color.White.copy(alpha = 0.6f))
                        .clickable(onClick = onUserTermsClick)
                        .padding(horizontal = 22.dp, vertical = 12.dp),
                color = brandColors.background,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }

        // This and the later weighted spacer split the leftover height equally, which vertically
        // centers the title between the skip row and the method buttons.
        Spacer(modifier = Modifier.weight(1f))

        Text(
            text = stringResource(ResourceIds.AUTH_HERO_TITLE),
            modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp),
            color = brandColors.background,
            fontSize = 52.sp,
            lineHeight = 60.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Serif,
            textAlign = TextAlign.Center,
        )

        Spacer(modifier = Modifier.weight(1f))

        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Only the first method gets the dark background with white text. For three methods,
            // the first is dark and the second and third are light. An empty list draws no
            // buttons, but the spacers and footer remain.
            methods.forEachIndexed { index, method ->
                val backgroundColor =
                    if (index == 0) Color(0xFF111114) else Color(0xFFE5E0D5)
                val contentColor =
                    if (index == 0) Color.White else brandColors.background
                AuthMethodButton(
                    method = method,
                    backgroundColor = backgroundColor,
                    contentColor = contentColor,
                    onClick = remember(method, onMethodSelected) { { onMethodSelected(method) } },
                )
            }
        }

        Spacer(modifier = Modifier.height(28.dp))

        // These keyless remember calls compute each URL once while this screen stays in
        // composition. Later recompositions reuse the cached values.
        val privacyUrl = remember { AppLinks.privacyPolicyUrl() }
        val termsUrl = remember { AppLinks.userAgreementUrl() }
        val linkStyles =
            TextLinkStyles(
                style =
                    SpanStyle(
                        color = Color(0xFFFF2D72),
                        fontWeight = FontWeight.SemiBold,
                    ),
            )
        // The text is built in order from the prefix, the privacy-policy link, the joining text
        // and the user-terms link. Only the two wrapped spans carry URL annotations and the pink
        // link style, so only they are tappable.
        Text(
            text =
                buildAnnotatedString {
                    append(stringResource(ResourceIds.AUTH_TERMS_PREFIX))
                    withLink(LinkAnnotation.Url(privacyUrl, linkStyles)) {
                        append(stringResource(ResourceIds.AUTH_PRIVACY_POLICY))
                    }
                    append(stringResource(ResourceIds.AUTH_TERMS_JOIN))
                    withLink(LinkAnnotation.Url(termsUrl, linkStyles)) {
                        append(stringResource(ResourceIds.AUTH_USER_TERMS))
                    }
                },
            modifier = Modifier.fillMaxWidth().padding(horizontal = 32.dp, vertical = 24.dp),
            color = brandColors.background,
            fontSize = 13.sp,
            textAlign = TextAlign.Center,
        )
    }
}
