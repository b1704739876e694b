/*
 * Implements Scheduler with a Handler on the main looper, so delayed runnables run on the main
 * thread; cancel removes every pending post of that runnable.
 */
package app.safeguard

import android.os.Handler
import android.os.Looper

/** Production adapter wrapping [android.os.Handler] on the main looper. */
internal class HandlerScheduler : Scheduler {
    private val handler = Handler(Looper.getMainLooper())
    override fun postDelayed(runnable: Runnable, delayMillis: Long) {
        handler.postDelayed(runnable, delayMillis)
    }

    override fun cancel(runnable: Runnable) = handler.removeCallbacks(runnable)
}
