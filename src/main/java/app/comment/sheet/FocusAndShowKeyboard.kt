/*
 * A suspend step that focuses the requester and asks for the keyboard, only when shouldFocus is
 * true and count is above zero.
 */
package app.comment.sheet

import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController

internal class FocusAndShowKeyboard(
    private val shouldFocus: Boolean,
    private val requester: FocusRequester,
    private val controller: SoftwareKeyboardController?,
    private val count: MutableIntState
) {
    suspend operator fun invoke() {
        if (count.intValue > 0 && shouldFocus) {
            requester.requestFocus()
            // When controller is null, focus is still requested but no keyboard call is made.
            controller?.show()
        }
    }
}
