/*
 * Function object that calls onNewCreate on the given DraftComposer on each invocation.
 */
package app.profile2

import app.generation.DraftComposer

internal class NewCreateReference(
    private val receiver: DraftComposer
) : () -> Unit {
    override fun invoke() {
        receiver.onNewCreate()
    }
}
