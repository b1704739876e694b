/*
 * Wraps a Compose text input request so that the connection it creates can swallow one backspace
 * while a shared pending-delete flag is enabled and run the stored action in its place. Backspace
 * can arrive by three paths: deleteSurroundingText, its code-point variant, or a DEL key event.
 * All three check the same state, so whichever path the keyboard uses, the action runs once and
 * later backspaces reach the wrapped connection.
 */
package app.profile2

import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.view.inputmethod.InputConnectionWrapper
import androidx.compose.ui.platform.PlatformTextInputMethodRequest

internal class BackspaceInputMethodRequest(private val request: PlatformTextInputMethodRequest,
                                           private val pendingDelete: PendingDeleteState) : PlatformTextInputMethodRequest {

    override fun createInputConnection(outAttributes: EditorInfo): InputConnection {
        // outAttributes goes to the wrapped request unchanged, so only the returned connection
        // differs.
        val original = request.createInputConnection(outAttributes)
        return BackspaceInputConnection(original, pendingDelete)
    }

    class BackspaceInputConnection(original: InputConnection,
                                   private val pendingDelete: PendingDeleteState,
    ) : InputConnectionWrapper(original, true) {

        override fun deleteSurroundingText(beforeLength: Int, afterLength: Int): Boolean {
            // A forward-only delete (beforeLength 0) never consumes the pending action and is
            // passed through.
            if (beforeLength > 0 && consumePendingDelete()) return true
            return super.deleteSurroundingText(beforeLength, afterLength)
        }

        override fun deleteSurroundingTextInCodePoints(beforeLength: Int, afterLength: Int): Boolean {
            if (beforeLength > 0 && consumePendingDelete()) return true
            return super.deleteSurroundingTextInCodePoints(beforeLength, afterLength)
        }

        override fun sendKeyEvent(event: KeyEvent): Boolean {
            // Only key-down is intercepted; the matching key-up still reaches the wrapped
            // connection.
            if (event.keyCode == KeyEvent.KEYCODE_DEL && event.action == KeyEvent.ACTION_DOWN) {
                if (consumePendingDelete()) return true
            }
            return super.sendKeyEvent(event)
        }

        // Runs the pending delete action once in place of the backspace.
        private fun consumePendingDelete(): Boolean {
            if (!pendingDelete.isEnabled) return false

            // The flag is cleared before invoking, so a delete that arrives while the action runs
            // falls through instead of running it again.
            pendingDelete.isEnabled = false
            pendingDelete.action.invoke()
            return true
        }
    }
}
