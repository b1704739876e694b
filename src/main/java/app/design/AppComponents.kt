package app.design

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.resources.DrawableIds

/**
 * Draws an app glyph from its drawable resource at the given [size].
 *
 * [active] only changes the drawable for [IconType.Heart]. [IconType.Back] is always drawn
 * untinted ([Color.Unspecified]), so its [tint] is ignored.
 */
@Composable
@JvmName("AppIcon") // callable from Java under this name
fun AppIcon(
    type: IconType,
    size: Dp,
    modifier: Modifier = Modifier,
    tint: Color = AppColors.brandText,
    active: Boolean = false,
) {
    // IconType.Back keeps the drawable's own colors.
    val painterTint = when (type) {
        IconType.Back -> Color.Unspecified
        else -> tint
    }
    Icon(
        painter = painterResource(glyphResId(type, active)),
        // Decorative: no content description.
        contentDescription = null,
        modifier = modifier.size(size),
        tint = painterTint,
    )
}

// Maps the icon enum to drawable resources; only IconType.Heart depends on `active`.
private fun glyphResId(glyph: IconType, active: Boolean): Int = when (glyph) {
    IconType.Play -> DrawableIds.play
    IconType.Pause -> DrawableIds.pause
    IconType.Heart -> if (active) DrawableIds.heartActive else DrawableIds.heart
    IconType.Bell -> DrawableIds.bell
    IconType.Down -> DrawableIds.down
    IconType.Next -> DrawableIds.next
    IconType.Shuffle -> DrawableIds.shuffle
    IconType.Gear -> DrawableIds.gear
    IconType.Download -> DrawableIds.download
    IconType.Remix -> DrawableIds.remix
    IconType.Reference -> DrawableIds.reference
    IconType.Edit -> DrawableIds.edit
    IconType.Music -> DrawableIds.music
    IconType.Credits -> DrawableIds.credits
    IconType.CreditsFill -> DrawableIds.creditsFill
    IconType.Camera -> DrawableIds.camera
    IconType.Report -> DrawableIds.report
    IconType.Regenerate -> DrawableIds.regenerate
    IconType.Close -> DrawableIds.close
    IconType.Back -> DrawableIds.back
    IconType.Right -> DrawableIds.right
    IconType.More -> DrawableIds.more
    IconType.MoreVertical -> DrawableIds.moreVertical
    IconType.Check -> DrawableIds.check
    IconType.Star -> DrawableIds.star
    IconType.StarOutline -> DrawableIds.starOutline
    IconType.Unpublish -> DrawableIds.unpublish
    // Dislike's active form is its own IconType, DislikeActive, so `active` has no effect here.
    IconType.Dislike -> DrawableIds.dislike
    IconType.DislikeActive -> DrawableIds.dislikeActive
    IconType.Trash -> DrawableIds.trash
}

/** A 1dp hairline divider using the theme's overlay-strong tint. */
@Composable
fun HLine(modifier: Modifier = Modifier) {
    // The caller's modifier is applied before the width and height, so padding passed in shortens
    // the line rather than adding space around it.
    Box(
        modifier
            .fillMaxWidth()
            .height(1.dp)
            .background(AppColors.overlayStrong),
    )
}

/**
 * Clickable without the ripple indication.
 */
@Composable
fun Modifier.noRippleClickable(enabled: Boolean = true, onClick: () -> Unit): Modifier {
    // remember the MutableInteractionSource so the clickable gets a stable source instead of
    // allocating a new one on every recomposition of the call site.
    val source = remember { MutableInteractionSource() }
    // indication = null removes only the ripple; press interactions still flow through source.
    return this.clickable(
        interactionSource = source,
        indication = null,
        enabled = enabled,
        onClick = onClick,
    )
}

/**
 * Tap modifier built on detectTapGestures, exposed to accessibility as a button.
 */
fun Modifier.tapClickable(enabled: Boolean = true, onClick: () -> Unit): Modifier = this
    .semantics(mergeDescendants = true) { applyClickSemantics(enabled, onClick) }
    .pointerInput(enabled, onClick) { detectTapGestures { onTap(enabled, onClick, it) } }

private fun SemanticsPropertyReceiver.applyClickSemantics(
    enabled: Boolean,
    onClick: () -> Unit,
) {
    role = Role.Button
    // The click action stays registered even when disabled, so disabled() is what lets
    // accessibility services announce the button as unavailable.
    if (!enabled) disabled()
    onClick { invokeIfEnabled(enabled, onClick) }
}

/**
 * Returns whether the action was handled; when disabled, onClick is not called and false tells the
 * accessibility service the click did nothing.
 */
private fun invokeIfEnabled(enabled: Boolean, onClick: () -> Unit): Boolean {
    if (!enabled) return false
    onClick()
    return true
}

/**
 * Enabled is checked at tap time because the gesture detector keeps running while disabled; the
 * pointerInput keys restart it when enabled or onClick change, so these values are never stale.
 * The tap offset is ignored.
 */
private fun onTap(enabled: Boolean, onClick: () -> Unit, offset: Offset) {
    if (enabled) onClick()
}

/**
 * No-ripple tap/long-press surface.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun Modifier.noRippleCombinedClickable(
    enabled: Boolean = true,
    onLongClick: (() -> Unit)? = null,
    onClick: () -> Unit,
): Modifier {
    // Remembered per call site for the same reason as in noRippleClickable.
    val source = remember { MutableInteractionSource() }
    // With onLongClick null only taps are handled; enabled = false turns off both tap and long
    // press.
    return this.combinedClickable(
        interactionSource = source,
        indication = null,
        enabled = enabled,
        onLongClick = onLongClick,
        onClick = onClick,
    )
}
