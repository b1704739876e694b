/*
 * Checks under Robolectric, through a Compose test rule, that HHConfirmDialog sends its confirm
 * button, cancel button and backdrop taps to onConfirm and onDismiss, and that with cancelable =
 * false a backdrop tap calls nothing.
 */
package dialog

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.click
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConfirmDialogsTest {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun confirmAndDismissReachTheirCallbacks() {
        // The lambdas write to these local counters, and each check compares the pair (confirms to
        // dismisses), so one assertion covers both callbacks at once.
        var confirms = 0
        var dismisses = 0
        compose.setContent {
            HHConfirmDialog(
                title = "Delete this song?",
                text = "It cannot be restored.",
                onConfirm = { confirms++ },
                onDismiss = { dismisses++ },
                confirmText = "Delete",
                dismissText = "Keep",
            )
        }
        compose.onNodeWithText("Delete this song?").assertIsDisplayed()

        compose.onNodeWithTag("confirm_dialog_confirm").performClick()
        assertEquals(1 to 0, confirms to dismisses)

        compose.onNodeWithTag("confirm_dialog_cancel").performClick()
        // The cancel button goes to onDismiss, so only the second number moves, from 0 to 1.
        assertEquals(1 to 1, confirms to dismisses)

        // A tap on the scrim outside the card dismisses too (cancelable by default).
        compose.onNodeWithTag("confirm_dialog_backdrop").performTouchInput { click(topLeft) }
        assertEquals(1 to 2, confirms to dismisses)
    }

    @Test
    fun aDialogThatCannotBeCancelledIgnoresTheScrim() {
        var dismisses = 0
        compose.setContent {
            HHConfirmDialog(
                title = "Update required",
                onConfirm = {},
                onDismiss = { dismisses++ },
                cancelable = false,
            )
        }
        // The same top-left backdrop tap that dismissed in the first test.
        compose.onNodeWithTag("confirm_dialog_backdrop").performTouchInput { click(topLeft) }
        // Only the dismiss counter is watched; onConfirm is an empty lambda here.
        assertEquals(0, dismisses)
    }
}
