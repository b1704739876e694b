package app.safeguard

/** Detects on-launch crashes via a boot window timer. */
internal class BootWatchdog(
    private val scheduler: Scheduler,
    private val log: Logger,
    private val onBootSucceeded: () -> Unit,
) {
    /**
     * Written by the scheduled check on the main looper and read by the crash handler on any
     * thread.
     */
    @Volatile
    private var bootSucceeded = false

    private val bootCheck = Runnable {
        // Set before the callback runs, so a crash inside onBootSucceeded is no longer counted as
        // a boot crash.
        bootSucceeded = true
        log.info(TAG, "boot window survived — marking boot succeeded")
        onBootSucceeded()
    }

    /** Schedules the boot-window check. */
    fun start(bootWindowMillis: Long) {
        log.info(TAG, "start: bootWindowMillis=$bootWindowMillis")
        scheduler.postDelayed(bootCheck, bootWindowMillis)
    }

    /** Cancels the pending boot-window check. */
    fun cancelWatchdog() {
        scheduler.cancel(bootCheck)
    }

    fun isBootSucceeded(): Boolean = bootSucceeded

    companion object {
        private const val TAG = "SafeguardBootWatchdog"
    }
}
