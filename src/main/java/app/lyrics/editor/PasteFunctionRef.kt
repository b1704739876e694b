/*
 * Wraps a PasteTracker as a no-argument function that marks a paste pending.
 */
package app.lyrics.editor

import app.generation.PasteTracker

/**
 * Function reference to [PasteTracker.markPastePending].
 */
class PasteFunctionRef(
    private val receiver: PasteTracker,
) : () -> Unit {
    override operator fun invoke() = receiver.markPastePending()
}
