package app.safeguard

/** Access to the main looper for the safeguard; [MainLooperGuard] is the Android one. */
interface LooperGuard {
    fun isMainThread(thread: Thread): Boolean

    /** Runs the main looper; returns only when it quits. */
    fun loopMainLooper()
}
