/*
 * Renders confirmation dialogs in a few visual styles behind one entry point, HHConfirmDialog,
 * which picks a layout from its ConsentKind. The compact-title kind opens a platform Dialog window
 * and hands its body to CompactConfirmDialogContent. Every other kind is drawn in place inside
 * HHBusinessDialogSurface, a full-size tinted backdrop that calls onDismiss on tap when
 * cancelable. Each card placed on that backdrop swallows taps on itself with an empty,
 * indication-free clickable, so only taps outside it reach the backdrop. Buttons forward straight
 * to the caller's onConfirm and onDismiss callbacks, and test tags fall back to fixed defaults
 * when the caller passes none.
 */
package dialog

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import app.resources.ResourceIds
import kotlin.comparisons.minOf

/**
 * Used for the compact message card's title, body and action labels. Turning off
 * includeFontPadding drops the extra space Android adds above and below glyphs, so the fixed
 * paddings around those texts set the spacing. Explicit size, color and spacing arguments given to
 * Text override this style.
 */
private val dialogTextStyle =
    TextStyle(
        platformStyle = PlatformTextStyle(
            includeFontPadding = false,
        ),
    )

/**
 * Fills its incoming constraints with a scrim and centers content on it. A tap on the scrim that
 * no child consumes calls onDismiss only while cancelable is true. With cancelable false the scrim
 * still takes the tap and does nothing. Because indication is null, the scrim shows no ripple.
 */
@Composable
fun HHBusinessDialogSurface(
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    scrimColor: Color = Color.Black.copy(alpha = 0.4f),
    cancelable: Boolean = true,
    content: @Composable () -> Unit,
) {
    // Remembered so the same interaction source survives recomposition instead of a new one being
    // created on each pass.
    val sourceTrustedDismissInteraction = remember { MutableInteractionSource() }
    Box(
        modifier = modifier
            .fillMaxSize()
            .pageInteraction()
            .background(scrimColor)
            .clickable(
                interactionSource = sourceTrustedDismissInteraction,
                indication = null,
            ) {
                if (cancelable) onDismiss()
            },
        contentAlignment = Alignment.Center,
    ) {
        content()
    }
}

/**
 * Dispatches on kind and resolves the nullable settings for each path. fraction is used as the
 * scrim alpha: it defaults to 0.55 for CompactTitle and 0.4 otherwise. cancelable defaults to
 * false for CompactTitle and true otherwise. For example, fraction = 0.7 with kind DarkStacked
 * gives a black scrim at 70% opacity. content is used only by PrivacyConsent, and the CompactTitle
 * path does not pass on confirmTag or cancelTag.
 */
@Composable
@Suppress("LongParameterList")
fun HHConfirmDialog(
    title: String,
    text: String = "",
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    confirmText: String = stringResource(ResourceIds.dialogConfirm),
    dismissText: String = stringResource(ResourceIds.dialogDismiss),
    fraction: Float? = null,
    cancelable: Boolean? = null,
    kind: ConsentKind? = ConsentKind.CompactMessage,
    content: (@Composable () -> Unit)? = null,
    confirmTag: String? = null,
    cancelTag: String? = null,
) {
    // CompactTitle is checked before any backdrop is built because it renders in its own Dialog
    // window rather than inside HHBusinessDialogSurface.
    if (kind == ConsentKind.CompactTitle) {
        CompactTitleDialog(
            title = title,
            confirmText = confirmText,
            dismissText = dismissText,
            cancelable = cancelable ?: false,
            fraction = fraction ?: 0.55f,
            onConfirm = onConfirm,
            onDismiss = onDismiss,
            modifier = modifier,
        )
    } else {
        // The caller's modifier goes to the backdrop, not to the card, with a fixed test tag
        // appended to it.
        HHBusinessDialogSurface(
            onDismiss = onDismiss,
            modifier = modifier.testTag("confirm_dialog_backdrop"),
            scrimColor = Color.Black.copy(alpha = fraction ?: 0.4f),
            cancelable = cancelable ?: true,
        ) {
            // A kind not matched here, including null, leaves the backdrop with no card.
            // CompactTitle never reaches this branch.
            when (kind) {
                ConsentKind.PrivacyConsent -> PrivacyConsentCard(
                    title = title,
                    text = text,
                    confirmText = confirmText,
                    cancelText = dismissText,
                    onConfirm = onConfirm,
                    onCancel = onDismiss,
                    content = content,
                    confirmTag = confirmTag,
                    cancelTag = cancelTag,
                )

                ConsentKind.DarkStacked -> DarkStackedConfirmCard(
                    title = title,
                    text = text,
                    confirmText = confirmText,
                    cancelText = dismissText,
                    onConfirm = onConfirm,
                    onCancel = onDismiss,
                    confirmTag = confirmTag,
                    cancelTag = cancelTag,
                )

                ConsentKind.CompactMessage -> CompactMessageCard(
                    title = title,
                    text = text,
                    confirmText = confirmText,
                    dismissText = dismissText,
                    onConfirm = onConfirm,
                    onDismiss = onDismiss,
                    confirmTag = confirmTag,
                    cancelTag = cancelTag,
                )

                else -> Unit
            }
        }
    }
}

/**
 * Dark 300dp card whose body scrolls vertically when it is taller than the space it is given. It
 * shows the title, then either the caller's content or the plain text, then two equal-width pill
 * buttons side by side, with cancel on the left and confirm on the right.
 */
@Composable
@Suppress("LongParameterList")
private fun PrivacyConsentCard(
    title: String,
    text: String,
    confirmText: String,
    cancelText: String,
    onConfirm: () -> Unit,
    onCancel: () -> Unit,
    content: (@Composable () -> Unit)?,
    confirmTag: String?,
    cancelTag: String?,
) {
    val cardShape = RoundedCornerShape(16.dp)
    val sourcePrivacyPanel = remember { MutableInteractionSource() }
    // The tap-absorbing layer is a sibling drawn under the Column and sized with matchParentSize.
    // It therefore matches whatever size the scrolling Column takes without taking part in
    // measuring the Box.
    Box(
        modifier = Modifier
            .padding(24.dp)
            .width(300.dp)
            .clip(cardShape),
        contentAlignment = Alignment.TopStart,
    ) {
        // Consumes taps on the card so they don't reach the dismissing backdrop.
        Box(
            modifier = Modifier
                .matchParentSize()
                .background(Color(color = 0xFF1D1D1D))
                .clickable(
                    interactionSource = sourcePrivacyPanel,
                    indication = null,
                ) {},
        )
        // verticalScroll comes before padding, so the padding scrolls with the content instead of
        // staying fixed at the card edges.
        Column(
            modifier = Modifier
                .testTag("confirm_dialog_scroll")
                .verticalScroll(rememberScrollState())
                .padding(
                    horizontal = 16.dp,
                    vertical = 24.dp,
                ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = title,
                modifier = Modifier.fillMaxWidth(),
                textAlign = TextAlign.Center,
                color = Color(color = 0xFFE8E8E8),
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium,
                lineHeight = 20.sp,
                letterSpacing = 0.32.sp,
            )
            Spacer(modifier = Modifier.height(12.dp))
            // content?.invoke() yields Unit when a content lambda exists and null when it does
            // not, so the elvis branch renders the plain text only when no content was passed.
            content?.invoke()
                ?: Text(
                    text = text,
                    color = Color(color = 0xFF7D7D7D),
                    fontSize = 14.sp,
                    lineHeight = 22.4.sp,
                )
            Spacer(modifier = Modifier.height(20.dp))
            // IntrinsicSize.Min makes the row as tall as its tallest button needs, and each action
            // fills that height, so if one label wraps to two lines both pills grow to match.
            // Inside 300dp minus 32dp of padding and the 12dp gap, each weighted button gets
            // 128dp.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(IntrinsicSize.Min),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                PrivacyConsentAction(
                    text = cancelText,
                    selected = false,
                    onClick = onCancel,
                    modifier = Modifier
                        .weight(1f)
                        .testTag(cancelTag ?: "confirm_dialog_cancel")
                        .markInteractive(),
                )
                PrivacyConsentAction(
                    text = confirmText,
                    selected = true,
                    onClick = onConfirm,
                    modifier = Modifier
                        .weight(1f)
                        .testTag(confirmTag ?: "confirm_dialog_confirm")
                        .markInteractive(),
                )
            }
        }
    }
}

/**
 * Pill-shaped button. When selected it draws a white fill with dark text; otherwise it draws a
 * dark fill with a thin gray outline and light text. clip comes before background and clickable,
 * so both the fill and the press ripple stay inside the pill. padding comes last, so the clickable
 * area includes it.
 */
@Composable
private fun PrivacyConsentAction(
    text: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier,
) {
    val actionShape = RoundedCornerShape(percent = 50)
    Box(
        modifier = modifier
            .fillMaxHeight()
            .clip(actionShape)
            .background(if (selected) Color.White else Color(color = 0xFF1D1D1D))
            .then(
                if (selected) {
                    // then with the empty Modifier leaves the chain unchanged, so the selected
                    // state gets no border.
                    Modifier
                } else {
                    Modifier.border(
                        width = 0.5.dp,
                        color = Color(color = 0xFF434343),
                        shape = actionShape,
                    )
                },
            )
            .clickable(role = Role.Button, onClick = onClick)
            .padding(
                horizontal = 8.dp,
                vertical = 10.dp,
            ),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            modifier = Modifier,
            textAlign = TextAlign.Center,
            color = if (selected) Color(color = 0xFF121212) else Color(color = 0xFFE8E8E8),
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
            lineHeight = 18.sp,
            letterSpacing = 0.28.sp,
        )
    }
}

/**
 * Wraps the compact content in a platform Dialog. A back press always requests dismissal through
 * onDismiss, whatever cancelable is. The Dialog itself ignores outside taps; whether the backdrop
 * dismisses is passed on as dismissOnBackdrop. The window neither applies its default width nor
 * fits its content to the system bars, so the content sizes itself against the whole window.
 */
@Composable
@Suppress("LongParameterList", "FunctionOnlyReturningConstant")
private fun CompactTitleDialog(
    title: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    confirmText: String = stringResource(ResourceIds.dialogConfirm),
    dismissText: String = stringResource(ResourceIds.dialogDismiss),
    cancelable: Boolean,
    fraction: Float,
) {
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
        ),
    ) {
        DeveloperInteractionHost {
            // The constructed object's content() is called right away as the dialog body. No test
            // tags are passed on this path.
            CompactConfirmDialogContent(
                modifier = modifier,
                scrimAlpha = fraction,
                dismissOnBackdrop = cancelable,
                onDismiss = onDismiss,
                title = title,
                onConfirm = onConfirm,
                cancelText = dismissText,
                confirmText = confirmText,
            ).content()
        }
    }
}

/**
 * Dark 300dp card that stacks the title, the text, a full-width white confirm pill and a
 * borderless cancel label. Unlike the privacy card, it has no scroll container.
 */
@Composable
private fun DarkStackedConfirmCard(
    title: String,
    text: String,
    confirmText: String,
    cancelText: String,
    onConfirm: () -> Unit,
    onCancel: () -> Unit,
    confirmTag: String?,
    cancelTag: String?,
) {
    val sourceTrustedDarkContent = remember { MutableInteractionSource() }
    // Both paddings come after the clickable, so taps on the padded margins are absorbed as well.
    Column(
        modifier = Modifier
            .width(300.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(Color(color = 0xFF1D1D1D))
            // Consumes taps on the card so they don't reach the dismissing backdrop.
            .clickable(
                interactionSource = sourceTrustedDarkContent,
                indication = null,
            ) {}
            .padding(horizontal = 16.dp)
            .padding(top = 24.dp, bottom = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = title,
            modifier = Modifier.fillMaxWidth(),
            textAlign = TextAlign.Center,
            color = Color(color = 0xFFE8E8E8),
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium,
        )
        Spacer(modifier = Modifier.height(12.dp))
        Text(
            text = text,
            modifier = Modifier.fillMaxWidth(),
            color = Color(color = 0xFF5A5A5A),
            fontSize = 14.sp,
            lineHeight = 18.sp,
        )
        Spacer(modifier = Modifier.height(20.dp))
        // clip comes before background, so the white fill takes the 25dp rounded shape and the
        // ripple stays inside it.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(25.dp))
                .background(Color.White)
                .testTag(confirmTag ?: "confirm_dialog_confirm")
                .clickable(onClick = onConfirm)
                .padding(vertical = 12.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = confirmText,
                color = Color(color = 0xFF121212),
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium,
            )
        }
        // The cancel action has no background or clip, so its ripple spans the card's full inner
        // width.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .testTag(cancelTag ?: "confirm_dialog_cancel")
                .clickable(onClick = onCancel)
                .padding(vertical = 12.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = cancelText,
                color = Color(color = 0xFF7D7D7D),
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
            )
        }
    }
}

/**
 * White 263dp panel with a scrollable, centered title and text above a row of two text buttons
 * separated by hairline dividers. BoxWithConstraints is measured after the safe-drawing insets and
 * 24dp of padding, so maxHeight is the height actually left for the panel.
 */
@Composable
private fun CompactMessageCard(
    title: String,
    text: String,
    confirmText: String,
    dismissText: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    confirmTag: String?,
    cancelTag: String?,
) {
    BoxWithConstraints(
        modifier = Modifier
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .padding(24.dp),
    ) {
        val sourceTrustedConfirmContent = remember { MutableInteractionSource() }
        // minOf keeps the minimum from exceeding maxHeight. With 500dp available the panel may be
        // 136dp to 500dp tall, but with only 100dp available both bounds become 100dp. 136dp
        // equals the body's 92dp minimum plus the button row's 44dp minimum.
        Column(
            modifier = Modifier
                .width(263.dp)
                .heightIn(
                    min = minOf(136.dp, maxHeight),
                    max = maxHeight,
                )
                .clip(RoundedCornerShape(16.dp))
                .background(Color.White)
                .testTag("confirm_dialog_panel")
                // Consumes taps on the panel so they don't reach the dismissing backdrop.
                .clickable(
                    interactionSource = sourceTrustedConfirmContent,
                    indication = null,
                ) {},
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // In a Column, unweighted children are measured first. The button row therefore always
            // gets its height, and this body takes at most what remains. fill = false stops it
            // from stretching to that height, and long text scrolls instead of pushing the buttons
            // out.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f, fill = false)
                    .heightIn(min = 92.dp)
                    .testTag("confirm_dialog_body")
                    .verticalScroll(rememberScrollState())
                    .padding(
                        horizontal = 16.dp,
                        vertical = 10.dp,
                    ),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    text = title,
                    modifier = Modifier,
                    textAlign = TextAlign.Center,
                    color = Color(color = 0xFF121212),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Normal,
                    letterSpacing = 0.32.sp,
                    style = dialogTextStyle,
                )
                Spacer(modifier = Modifier.height(10.dp))
                Text(
                    text = text,
                    modifier = Modifier,
                    textAlign = TextAlign.Center,
                    color = Color(color = 0xFF434343),
                    fontSize = 14.sp,
                    letterSpacing = 0.28.sp,
                    style = dialogTextStyle,
                )
            }
            // The Row and the top divider share one Box, so the 0.5dp horizontal line is overlaid
            // on the row's top edge instead of taking height of its own.
            Box(contentAlignment = Alignment.TopStart) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 44.dp)
                        .height(IntrinsicSize.Min),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    CompactMessageAction(
                        text = dismissText,
                        fontWeight = FontWeight.Normal,
                        onClick = onDismiss,
                        modifier = Modifier
                            .weight(1f)
                            .testTag(cancelTag ?: "confirm_dialog_cancel"),
                        color = Color(color = 0xFF434343),
                    )
                    // This vertical divider can fill the row's height only because the Row's
                    // height is set to IntrinsicSize.Min. Each weighted action then gets (263 -
                    // 0.5) / 2 = 131.25dp.
                    Box(
                        modifier = Modifier
                            .width(0.5.dp)
                            .fillMaxHeight()
                            .background(Color(color = 0xFFE8E8E8)),
                    )
                    CompactMessageAction(
                        text = confirmText,
                        fontWeight = FontWeight.Medium,
                        onClick = onConfirm,
                        modifier = Modifier
                            .weight(1f)
                            .testTag(confirmTag ?: "confirm_dialog_confirm"),
                    )
                }
                Box(
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .fillMaxWidth()
                        .height(0.5.dp)
                        .background(Color(color = 0xFFE8E8E8)),
                )
            }
        }
    }
}

/**
 * Full-height tappable label: fillMaxHeight spreads the ripple and touch area over the whole row
 * height, and padding follows clickable so the touch area includes it. color defaults to
 * near-black, which the confirm side uses, while the dismiss side passes a gray.
 */
@Composable
private fun CompactMessageAction(
    text: String,
    fontWeight: FontWeight,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    color: Color = Color(0xFF121212),
) {
    Box(
        modifier = modifier
            .fillMaxHeight()
            .clickable(onClick = onClick)
            .padding(
                horizontal = 8.dp,
                vertical = 12.dp,
            ),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            modifier = Modifier,
            textAlign = TextAlign.Center,
            color = color,
            fontSize = 14.sp,
            fontWeight = fontWeight,
            letterSpacing = 0.28.sp,
            style = dialogTextStyle,
        )
    }
}
