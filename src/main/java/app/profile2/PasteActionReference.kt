package app.profile2

import app.generation.PasteTracker
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Binds onPaste() on the given tracker as a zero-argument function.
 */
internal class PasteActionReference(tracker: PasteTracker) :
    FunctionReferenceImpl(0, tracker, PasteTracker::class.java, "onPaste", "onPaste()V", 0),
    Function0<Unit> {
    override fun invoke() {
        (receiver as PasteTracker).onPaste()
    }

}
