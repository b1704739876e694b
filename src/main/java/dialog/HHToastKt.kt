/*
 * Draws a light rounded toast bubble with an optional spinner, and wraps it in a host that fades
 * and slides it in and out as `visible` changes. HHToast first measures the message as one
 * unwrapped line and hands that width to ToastDimens.fitsWidth. The result picks the corner shape,
 * the width rules, the alignment, the line limit and the text shown. For accessibility, the bubble
 * carries the full message as a polite live region, while the inner Text's semantics are cleared
 * so the message is read once.
 */
package dialog

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.design.HHRingSpinner

@Composable
fun HHToastHost(
    message: String,
    visible: Boolean,
    showSpinner: Boolean = false,
    modifier: Modifier = Modifier,
) {
    // The slide lambdas get the toast's full height in pixels, and a positive result lies below
    // the final spot. A 90px toast enters from 30px lower and leaves toward about 22px lower, with
    // each slide running a little longer than its fade.
    AnimatedVisibility(
        visible = visible,
        enter = fadeIn(animationSpec = tween(durationMillis = 180)) +
            slideInVertically(animationSpec = tween(durationMillis = 220)) { it / 3 },
        exit = fadeOut(animationSpec = tween(durationMillis = 160)) +
            slideOutVertically(animationSpec = tween(durationMillis = 180)) { it / 4 },
        modifier = modifier,
    ) {
        HHToast(message = message, showSpinner = showSpinner)
    }
}

@Composable
fun HHToast(
    message: String,
    showSpinner: Boolean = false,
    modifier: Modifier = Modifier,
) {
    val localDensity = LocalDensity.current
    val textMeasurer = rememberTextMeasurer()
    // softWrap false with Visible overflow and no constraints yields the message's full natural
    // one-line width, which is what fitsWidth needs to judge.
    val textLayoutResult = textMeasurer.measure(
        text = message,
        style = toastTextStyle,
        maxLines = 1,
        overflow = TextOverflow.Visible,
        softWrap = false,
    )
    // Converted to dp so it can be compared with the dp values in ToastDimens.
    val textWidth = with(localDensity) { textLayoutResult.size.width.toDp() }
    val showSingleLine = ToastDimens.fitsWidth(textWidth, showSpinner)
    val containerShape = ToastDimens.cornerShape(showSingleLine)
    val widthValue = ToastDimens.contentWidth(showSpinner)
    // This matches one line box, because toastTextStyle uses titleFontSize as its lineHeight.
    val contentHeight = with(localDensity) {
        ToastDimens.titleFontSize.toDp()
    }
    // Only the two-line layout shows the text from withZeroWidthSpaces; the live-region
    // description below still uses the raw message.
    val displayText = if (showSingleLine) message else ToastDimens.withZeroWidthSpaces(message)

    // Padding comes first, so the 24dp margin lies outside the shadow. A single-line bubble only
    // caps its width and can shrink to its content, while the two-line bubble is fixed at
    // maxWidth. The shadow is drawn before the clip so it stays visible outside the shape.
    Box(
        modifier = modifier
            .padding(horizontal = 24.dp)
            .then(if (showSingleLine) Modifier.widthIn(max = ToastDimens.maxWidth) else Modifier.width(ToastDimens.maxWidth))
            .shadow(
                elevation = 7.5.dp,
                shape = containerShape,
                clip = false,
                ambientColor = Color.Black.copy(alpha = 0.1f),
                spotColor = Color.Black.copy(alpha = 0.1f),
            )
            .background(Color(0xFFE8E8E8), containerShape)
            .clip(containerShape)
            .semantics(mergeDescendants = false) {
                // Polite means changes are announced without interrupting current speech.
                liveRegion = LiveRegionMode.Polite
                contentDescription = message
            },
        contentAlignment = Alignment.Center,
    ) {
        Row(
            modifier = Modifier.padding(
                horizontal = ToastDimens.horizontalPadding,
                vertical = ToastDimens.smallSpacing,
            ),
            horizontalArrangement = Arrangement.spacedBy(ToastDimens.actionPadding),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // When shown, the spinner sits before the text, separated by actionPadding.
            if (showSpinner) {
                HHRingSpinner(
                    size = ToastDimens.actionSpacing,
                    color = Color.Black,
                )
            }
            // Single-line text is centered and fixed at one line height. Two-line text is
            // start-aligned at a fixed width and ellipsized past two lines. Its own semantics are
            // cleared because the Box already announces the message.
            Text(
                text = displayText,
                textAlign = if (showSingleLine) TextAlign.Center else TextAlign.Start,
                style = toastTextStyle,
                maxLines = if (showSingleLine) 1 else 2,
                overflow = TextOverflow.Ellipsis,
                softWrap = true,
                modifier = Modifier
                    .then(if (showSingleLine) Modifier.widthIn(max = widthValue).height(contentHeight) else Modifier.width(widthValue))
                    .clearAndSetSemantics { },
            )
        }
    }
}

/**
 * Centered line height with no trim and no font padding keeps a single line vertically centered in
 * exactly titleFontSize of height.
 */
private val toastTextStyle = TextStyle(
    color = Color(0xFF121212),
    fontSize = ToastDimens.messageFontSize,
    fontWeight = FontWeight.Normal,
    lineHeight = ToastDimens.titleFontSize,
    letterSpacing = ToastDimens.letterSpacing,
    platformStyle = PlatformTextStyle(includeFontPadding = false),
    lineHeightStyle = LineHeightStyle(
        alignment = LineHeightStyle.Alignment.Center,
        trim = LineHeightStyle.Trim.None,
    ),
)
