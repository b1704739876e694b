/*
 * Draws a modal card with a centered title, a message and a vertical stack of tappable action
 * buttons, hosted in HHBusinessDialogSurface over a near-black scrim. Colors come from the passed
 * scheme or the caller's theme. One luminance comparison picks a dark or a light palette, and
 * every hard-coded color below branches on that flag. Each action's style chooses a filled pill
 * for Primary or a transparent text button, and tapping it runs that action's onSelect. Dismissal
 * is left to the surface, which receives onDismiss and the outside-tap flag.
 */
package dialog

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Tapping an action only invokes its onSelect; this function never calls onDismiss itself, so an
 * action that should close the dialog has to do that in its own callback.
 */
@Composable
fun ActionDialog(
    title: String,
    message: AnnotatedString,
    actions: List<HHDialogAction>,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    scheme: ColorScheme? = null,
    dark: Boolean = false,
    dismissOnClickOutside: Boolean = true,
) {
    // A null scheme falls back to the caller's current theme. For example, a white surface
    // (luminance 1.0) with black onSurface (0.0) gives inverted = false and the light palette.
    val colors = scheme ?: MaterialTheme.colorScheme
    // Dark scheme: the surface is darker than the content drawn on it.
    val inverted = colors.surface.luminance() < colors.onSurface.luminance()

    // dismissOnClickOutside is passed on as cancelable, and the scrim is near-black at 70%
    // opacity.
    HHBusinessDialogSurface(
        onDismiss = onDismiss,
        cancelable = dismissOnClickOutside,
        modifier = modifier,
        scrimColor = Color(0xFF020202).copy(alpha = 0.70f),
    ) {
        // Provides the chosen scheme again, so Material components inside the card use the same
        // colors as the inverted check, even when a custom scheme was passed.
        MaterialTheme(colorScheme = colors) {
            // The 75dp side padding narrows the card: on a 360dp-wide window it is 210dp wide. The
            // clip rounds both the backdrop and the scrolling content.
            Box(
                modifier = Modifier
                    .padding(horizontal = 75.dp, vertical = 24.dp)
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(16.dp)),
            ) {
                // Card backdrop; swallows taps so they do not reach what lies behind the card.
                Box(
                    modifier = Modifier
                        .matchParentSize()
                        .background(if (inverted) Color(0xFF1D1D1D) else Color.White)
                        .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = { }),
                )
                // Scroll is applied before padding, so the padding moves with the content, and a
                // long message scrolls inside the card instead of pushing it past the window.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState())
                        .padding(start = 16.dp, top = 24.dp, end = 16.dp, bottom = 8.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Top,
                ) {
                    Text(
                        text = title,
                        color = if (inverted) Color(0xFFE8E8E8) else Color(0xFF111111),
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Medium,
                        letterSpacing = 0.32.sp,
                        textAlign = TextAlign.Center,
                        lineHeight = 20.sp,
                    )
                    Spacer(Modifier.height(12.dp))
                    Text(
                        text = message,
                        color = if (inverted) Color(0xFF5A5A5A) else Color(0xFF111111).copy(alpha = 0.82f),
                        fontSize = 12.sp,
                        letterSpacing = 0.24.sp,
                        textAlign = TextAlign.Center,
                        lineHeight = 16.sp,
                    )
                    Spacer(Modifier.height(20.dp))
                    Column(
                        horizontalAlignment = Alignment.Start,
                        verticalArrangement = Arrangement.Top,
                    ) {
                        // Buttons appear in list order; an empty list leaves only the title and
                        // message.
                        for (action in actions) {
                            // Keying by id keeps each button's remembered state tied to its action
                            // when the list is reordered or shortened. The same id also forms the
                            // test tag.
                            key(action.id) {
                                val primary = action.style == DialogButtonStyle.Primary
                                // Modifier order matters. The clip to a pill shape (50 percent
                                // corners) comes first so the fill and the press ripple stay
                                // inside it. Click handling comes next, then padding, so the
                                // padded area is also tappable.
                                Box(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .clip(RoundedCornerShape(50))
                                        .background(
                                            when {
                                                // Primary buttons contrast with the card: a white
                                                // fill on the dark card and a near-black fill on the
                                                // light one. Other styles have no fill.
                                                primary && inverted -> Color.White
                                                primary -> Color(0xFF111111)
                                                else -> Color.Transparent
                                            }
                                        )
                                        .testTag("action_dialog_${action.id}")
                                        .clickable(onClick = action.onSelect, role = Role.Button)
                                        .padding(horizontal = 16.dp, vertical = 12.dp),
                                    contentAlignment = Alignment.Center,
                                ) {
                                    // The label color pairs with the fill chosen above.
                                    // Non-primary labels are gray and one step smaller (14sp
                                    // against 16sp).
                                    Text(
                                        text = action.title,
                                        color = when {
                                            primary && inverted -> Color(0xFF121212)
                                            primary -> Color.White
                                            inverted -> Color(0xFF7D7D7D)
                                            else -> Color(0xFF6B6862)
                                        },
                                        fontSize = if (primary) 16.sp else 14.sp,
                                        fontWeight = FontWeight.Medium,
                                        letterSpacing = if (primary) 0.32.sp else 0.28.sp,
                                        lineHeight = if (primary) 20.sp else 18.sp,
                                        textAlign = TextAlign.Center,
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
