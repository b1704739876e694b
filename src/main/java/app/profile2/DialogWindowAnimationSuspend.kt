/*
 * Turns off window animations for the dialog hosting the view by passing resource 0; does nothing
 * when the view's parent is not a dialog window provider.
 */
package app.profile2

import android.view.View
import androidx.compose.ui.window.DialogWindowProvider

internal class DialogWindowAnimationSuspend(private val view: View) {
    operator fun invoke() {
        val dialogWindowProvider = view.parent as? DialogWindowProvider
        dialogWindowProvider?.window?.setWindowAnimations(/* resId= */ 0)
    }
}
