/*
 * Wraps a panel controller as a no-argument callback that dismisses the panel.
 */
package app.profile2

import app.comments.PanelController

internal class CloseDialogRef(private val panelController: PanelController) : () -> Unit {
    override fun invoke() {
        panelController.dismiss()
    }
}
