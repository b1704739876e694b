/*
 * Holds three replaceable transport handlers. setCallbacks swaps all three together, and next,
 * previous and stop each run whichever lambda is current, doing nothing until one is set.
 */
package app.media.notify

object TransportCallbacks {
    /**
     * Volatile so a handler set on one thread is seen by callers on another.
     */
    @Volatile
    private var nextAction: () -> Unit = ::defaultNext

    @Volatile
    private var previousAction: () -> Unit = ::defaultPrevious

    @Volatile
    private var stopAction: () -> Unit = ::defaultStop

    fun setCallbacks(next: () -> Unit, previous: () -> Unit, stop: () -> Unit) {
        nextAction = next
        previousAction = previous
        stopAction = stop
    }

    fun next() {
        nextAction()
    }

    fun previous() {
        previousAction()
    }

    fun stop() {
        stopAction()
    }

    private fun defaultNext() = Unit
    private fun defaultPrevious() = Unit
    private fun defaultStop() = Unit
}
