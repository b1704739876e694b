package app.safeguard

/** Posts delayed work; [HandlerScheduler] runs it on the main looper. */
interface Scheduler {
    fun postDelayed(runnable: Runnable, delayMillis: Long)

    fun cancel(runnable: Runnable)
}
