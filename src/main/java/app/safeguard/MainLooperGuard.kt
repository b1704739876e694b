/*
 * Implements LooperGuard by checking identity against the main looper's thread; loopMainLooper
 * runs the calling thread's looper until it quits.
 */
package app.safeguard

import android.os.Looper

/** Production adapter wrapping [android.os.Looper]. */
internal class MainLooperGuard : LooperGuard {
    override fun isMainThread(thread: Thread): Boolean =
        thread === Looper.getMainLooper().thread

    override fun loopMainLooper() = Looper.loop()
}
