/*
 * Draws a confirm dialog as a full-screen dimmed backdrop with a fixed-size white panel centred on
 * it. The panel holds a title area, a hairline divider and a row of two equal buttons. The class
 * keeps only the values and callbacks it is given and holds no state of its own, so each
 * composition of content() reads them as they are. Taps flow outward in layers: the buttons fire
 * their callbacks, the panel swallows any other tap, and the backdrop decides whether a tap
 * outside the panel dismisses the dialog. Test tags mark the backdrop, the panel and both buttons.
 */
package dialog

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class CompactConfirmDialogContent(
    private val modifier: Modifier,
    private val scrimAlpha: Float,
    private val dismissOnBackdrop: Boolean,
    private val onDismiss: () -> Unit,
    private val title: String,
    private val onConfirm: () -> Unit,
    private val cancelText: String,
    private val confirmText: String,
) {
    /**
     * Must be called from composition. Every modifier and child is rebuilt from the constructor
     * values each time it runs.
     */
    @Composable
    fun content() {
            // fillMaxSize is applied to the caller's modifier before it is wrapped, so the
            // backdrop always covers the whole area. A scrimAlpha of 0.5 gives half-transparent
            // black. The remembered interaction source with a null indication means a tap draws no
            // ripple.
            Box(
                modifier = DeveloperInteractionModifiers.pageInteraction(modifier.fillMaxSize())
                    .testTag("compact_confirm_dialog_backdrop")
                    .background(Color.Black.copy(alpha = scrimAlpha))
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null
                ) {
                    // When backdrop dismissal is off, the tap is still taken by this clickable but
                    // does nothing, so the dialog stays open.
                    if (dismissOnBackdrop) {
                        onDismiss()
                    }
                },
                contentAlignment = Alignment.Center
            ) {
                // The panel is 263 by 126 dp. Clipping comes before the background so the white
                // fill gets the rounded corners. The empty clickable consumes taps on blank panel
                // space so they never reach the backdrop handler and dismiss the dialog.
                Column(
                    modifier = Modifier
                        .width(263.dp)
                        .height(126.dp)
                        .clip(RoundedCornerShape(16.dp))
                        .background(Color.White)
                        .testTag("compact_confirm_dialog_panel")
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null
                        ) { },
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // The title area takes a fixed 82 dp of the panel's 126 dp, and the title is
                    // centred in it both ways.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(82.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = title,
                            color = Color(0xFF121212),
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Medium,
                            letterSpacing = 0.32.sp,
                            textAlign = TextAlign.Center,
                            lineHeight = 20.sp
                        )
                    }

                    // A 0.5 dp divider, which leaves 126 - 82 - 0.5 = 43.5 dp for the button row.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(0.5.dp)
                            .background(Color(0xFFE8E8E8))
                    )

                    // weight(1f) gives the row exactly the remaining 43.5 dp of the panel height.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .weight(1f),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top
                    ) {
                        // The two weighted cells split what the 0.5 dp divider leaves: (263 - 0.5)
                        // / 2 = 131.25 dp each. fillMaxSize makes the whole cell tappable. Cancel
                        // calls the same onDismiss as the backdrop, so the caller cannot tell the
                        // two apart.
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .fillMaxSize()
                                .testTag("compact_confirm_dialog_cancel")
                                .clickable(onClick = onDismiss),
                            contentAlignment = Alignment.Center
                        ) {
                            // The cancel label uses a lighter grey and normal weight to set it
                            // apart from the confirm label.
                            Text(
                                text = cancelText,
                                color = Color(0xFF434343),
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Normal,
                                letterSpacing = 0.28.sp,
                                lineHeight = 18.sp
                            )
                        }

                        // Because width comes first, fillMaxSize cannot widen the divider past 0.5
                        // dp. It only stretches it to the row's height.
                        Box(
                            modifier = Modifier
                                .width(0.5.dp)
                                .fillMaxSize()
                                .background(Color(0xFFE8E8E8))
                        )

                        // This cell calls only onConfirm; nothing here closes the dialog after a
                        // confirm.
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .fillMaxSize()
                                .testTag("compact_confirm_dialog_confirm")
                                .clickable(onClick = onConfirm),
                            contentAlignment = Alignment.Center
                        ) {
                            // Darker colour and medium weight mark confirm as the main action.
                            Text(
                                text = confirmText,
                                color = Color(0xFF121212),
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Medium,
                                letterSpacing = 0.28.sp,
                                lineHeight = 18.sp
                            )
                        }
                    }
                }

                // 若提供了 Toast 控制器，则在对话框内挂载 Toast 宿主。
                LocalToastController.current?.let { toastController ->
                    HHToastPortal(toastController, 100)
                }
            }
        }
}
