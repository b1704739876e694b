/*
 * Wraps a panel controller as a no-argument callback that submits the panel.
 */
package app.profile2

import app.comments.PanelController

internal class SubmittedNestedRef(private val panelController: PanelController) : () -> Unit {
    override fun invoke() {
        panelController.submit()
    }
}
