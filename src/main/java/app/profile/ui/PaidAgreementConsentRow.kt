/*
 * Draws a consent row: a tap-to-toggle indicator beside two lines of text that hold links to an
 * agreement and a credits policy. The caller owns the checked state. The row only reports taps
 * through onToggle and redraws from the checked flag it receives. Both link URLs are read from
 * ConsentStore on each recomposition. Each URL is passed, with its link text as the title, through
 * onAgreementOpen, whether the link is tapped in the text or activated through the accessibility
 * click action.
 */
package app.profile.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withLink
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.design.LayoutDefaults
import app.design.noRippleClickable
import app.resources.DrawableIds
import app.resources.ResourceIds
import app.device2.ConsentStore

/**
 * testTag names the checkbox touch target and is also the prefix for the two text tags, so a tag
 * of "consent" yields "consent_paid_service" and "consent_credits".
 */
@Composable
fun PaidAgreementConsentRow(
    checked: Boolean,
    onToggle: () -> Unit,
    onAgreementOpen: (url: String, title: String) -> Unit,
    color: Color,
    linkColor: Color,
    testTag: String,
    iconRes: Int = DrawableIds.checkedIcon,
    modifier: Modifier = Modifier
) {
    val linkStyles = TextLinkStyles(SpanStyle(color = linkColor))
    val consentCheckboxContentDescription = stringResource(ResourceIds.consentCheckboxDescription)
    val agreementPrefixText = stringResource(ResourceIds.agreementPrefix)
    val agreementSuffixText = stringResource(ResourceIds.agreementSuffix)
    val agreementLinkText = stringResource(ResourceIds.agreementLink)
    val creditsLinkText = stringResource(ResourceIds.creditsLink)
    // orEmpty turns a missing cached URL into an empty string, so the link annotations and
    // callbacks always receive a non-null value.
    val agreementUrl = ConsentStore.getCachedUrl("inapppurchase_service_terms_url").orEmpty()
    val creditsUrl = ConsentStore.getCachedUrl("points_policy_url").orEmpty()
    // Each opener is shared by the link listener and the semantics click action below, so both
    // paths pass the same URL and title pair.
    val openAgreement = { onAgreementOpen(agreementUrl, agreementLinkText) }
    val openCredits = { onAgreementOpen(creditsUrl, creditsLinkText) }
    BoxWithConstraints(modifier = modifier.fillMaxWidth()) {
        // maxWidth is the width this row is allowed, so the side padding follows the space given
        // to the row rather than a fixed value.
        val horizontalPadding = LayoutDefaults.computeLayout(maxWidth.value).horizontalPadding
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = horizontalPadding),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top
        ) {
            // The 16dp box fixes the indicator's layout slot, while the drawn indicator is 12dp
            // and the touch area is larger.
            Box(modifier = Modifier.size(16.dp), contentAlignment = Alignment.Center) {
                // Checked shows the supplied icon, and unchecked shows an empty circle outlined in
                // the text color. Neither carries semantics, since the overlay box below speaks
                // for the checkbox.
                if (checked) {
                    Image(
                        painter = painterResource(iconRes),
                        contentDescription = null,
                        modifier = Modifier.size(12.dp)
                    )
                } else {
                    Box(
                        modifier = Modifier
                            .size(12.dp)
                            .border(1.dp, color, CircleShape)
                    )
                }
                // Enlarged touch target around the small checkbox indicator
                Box(
                    modifier = Modifier
                        .requiredSize(44.dp)
                        .semantics {
                            // requiredSize lets this 44dp box ignore the 16dp parent limit and
                            // overflow it, centered, so it catches taps around the indicator
                            // without widening the row. Screen readers read it as a checkbox whose
                            // selected state mirrors checked.
                            contentDescription = consentCheckboxContentDescription
                            selected = checked
                            role = Role.Checkbox
                        }
                        .testTag(testTag)
                        .noRippleClickable { onToggle() }
                )
            }
            Column(
                modifier = Modifier.padding(start = 8.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                val firstText = buildAnnotatedString {
                    append(agreementPrefixText)
                    // Separate ASCII text from the link with a space
                    if (agreementPrefixText.lastOrNull()?.code?.let { it < 0x80 } == true) {
                        // For example, a prefix ending in 'o' (code 0x6F) gets a space before the
                        // link, while an empty prefix yields null from lastOrNull and gets none.
                        append(' ')
                    }
                    // The URL doubles as the annotation tag, and taps go to the listener, which
                    // calls the shared opener.
                    val agreementLink = LinkAnnotation.Clickable(
                        tag = agreementUrl,
                        styles = linkStyles,
                        linkInteractionListener = { openAgreement() }
                    )
                    withLink(agreementLink) {
                        append(agreementLinkText)
                    }
                    // Same rule on the link's other side: the suffix's first character decides
                    // whether a space follows the link.
                    if (agreementSuffixText.firstOrNull()?.code?.let { it < 0x80 } == true) {
                        append(' ')
                    }
                    append(agreementSuffixText)
                }
                // This line is kept to a single row: with wrapping off and clipping on, text wider
                // than the column is cut at its edge rather than moved down.
                Text(
                    text = firstText,
                    color = color,
                    fontSize = 10.sp,
                    letterSpacing = 0.2.sp,
                    textAlign = TextAlign.Start,
                    lineHeight = 16.sp,
                    overflow = TextOverflow.Clip,
                    maxLines = 1,
                    softWrap = false,
                    modifier = Modifier
                        .testTag("${testTag}_paid_service")
                        .semantics(mergeDescendants = true) {}
                        .clearAndSetSemantics {
                            // clearAndSetSemantics drops the child link semantics, so assistive
                            // tools hear only the link text, not the prefix or suffix. They get
                            // one click action that opens the agreement and returns true to report
                            // it handled.
                            contentDescription = agreementLinkText
                            onClick(label = agreementLinkText, action = {
                                openAgreement()
                                true
                            })
                        }
                )
                // The second line holds only the credits link, with no surrounding text.
                val secondText = buildAnnotatedString {
                    val creditsLink = LinkAnnotation.Clickable(
                        tag = creditsUrl,
                        styles = linkStyles,
                        linkInteractionListener = { openCredits() }
                    )
                    withLink(creditsLink) {
                        append(creditsLinkText)
                    }
                }
                // Unlike the first line, this one sets no line limit or clipping, so long credits
                // text may wrap.
                Text(
                    text = secondText,
                    color = color,
                    fontSize = 10.sp,
                    letterSpacing = 0.2.sp,
                    textAlign = TextAlign.Start,
                    lineHeight = 16.sp,
                    modifier = Modifier
                        .testTag("${testTag}_credits")
                        .semantics(mergeDescendants = true) {}
                        .clearAndSetSemantics {
                            contentDescription = creditsLinkText
                            onClick(label = creditsLinkText, action = {
                                openCredits()
                                true
                            })
                        }
                )
            }
        }
    }
}
