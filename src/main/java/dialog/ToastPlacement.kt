/*
 * Describes where a toast sits; only a centered placement exists.
 */
package dialog

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

sealed interface ToastPlacement {
    data class Center(val offsetY: Dp = (-56).dp) : ToastPlacement
}
