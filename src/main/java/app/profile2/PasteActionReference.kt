package app.profile2

import app.generation.PasteTracker
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Binds markPastePending() on the given tracker as a zero-argument function.
 */
internal class PasteActionReference(tracker: PasteTracker) :
    FunctionReferenceImpl(0, tracker, PasteTracker::class.java, "markPastePending", "markPastePending()V", 0),
    Function0<Any?> {
    override fun invoke() {
        (receiver as PasteTracker).markPastePending()
    }

}
