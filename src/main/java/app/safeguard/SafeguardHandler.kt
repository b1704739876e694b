package app.safeguard

import config.ConfigStore
import java.util.concurrent.atomic.AtomicInteger
import app.crash.rules.CrashRuleRegistry

/**
 * [java.lang.Thread.UncaughtExceptionHandler] that consumes exceptions matched by the registered
 * rules and hands all others to the previously installed default handler.
 */
internal class SafeguardHandler(
    private val config: SafeguardConfig,
    private val store: ConfigStore,
    private val consumers: CrashRuleRegistry,
    private val listener: CrashListener,
    private val bootWatchdog: BootWatchdog,
    private val looperGuard: LooperGuard,
    private val log: Logger,
) : Thread.UncaughtExceptionHandler {

    /**
     * Set only at install, unlike downstreamHandler, which reinstallAsOutermost replaces. It is
     * the fallback when the downstream chain calls back into this handler.
     */
    @Volatile
    private var systemHandler: Thread.UncaughtExceptionHandler? = null

    @Volatile
    private var downstreamHandler: Thread.UncaughtExceptionHandler? = null

    /**
     * Per-thread flag that is true only while this thread is inside the downstream call. A
     * re-entry seen with it set means the chain looped back here.
     */
    private val delegatingFlag = ThreadLocal.withInitial { false }
    /**
     * Shared by every guard entry and never reset, so the restart cap holds for the whole process.
     */
    private val restartCount = AtomicInteger(0)

    /** Called by [Safeguard.install]. */
    internal fun setSystemHandler(handler: Thread.UncaughtExceptionHandler?) {
        systemHandler = handler
    }

    /** Called by [Safeguard.install] and [Safeguard.reinstallAsOutermost] when the chain changes. */
    internal fun setDownstreamHandler(handler: Thread.UncaughtExceptionHandler?) {
        downstreamHandler = handler
    }

    override fun uncaughtException(thread: Thread, throwable: Throwable) {
        if (delegatingFlag.get()) {
            log.warn(TAG, "re-entered while delegating (downstream chain loops back) — handing to system handler")
            systemHandler?.uncaughtException(thread, throwable)
            return
        }
        // A rule that throws counts as no match, so the exception is treated as fatal rather than
        // failing inside the handler.
        val consumer = try { consumers.findConsumer(throwable) } catch (_: Throwable) { null }
        if (consumer == null) {
            recordFatalCrash(throwable)
            delegateToDownstream(thread, throwable)
        } else {
            log.warn(TAG, "uncaught exception consumed by rule=${consumer.ruleName}", throwable)
            notifyListener(throwable, CrashSite.HANDLER, consumer.ruleName)
            // Only the main thread is kept alive. On any other thread, returning from here lets
            // that thread end.
            if (looperGuard.isMainThread(thread)) runMainLooperGuard()
        }
    }

    /**
     * Keeps the main thread alive after a consumed exception by re-entering the main looper.
     * Each restart counts towards [SafeguardConfig.maxLooperRestarts]; beyond it, or when no
     * rule consumes the exception, it is treated as fatal and handed downstream.
     */
    private fun runMainLooperGuard() {
        // The guard runs inside uncaughtException, so the main thread keeps looping from this
        // frame and never unwinds to its original stack.
        while (true) {
            try {
                looperGuard.loopMainLooper()
                // Normal return: the main looper quit.
                log.warn(TAG, "main looper quit inside guard — exiting guard")
                return
            } catch (throwable: Throwable) {
                val n = restartCount.incrementAndGet()
                // With maxLooperRestarts = 3, exceptions #1 to #3 can be consumed and #4 is fatal
                // without asking the rules. With 0, the first one is fatal.
                val capped = n > config.maxLooperRestarts
                val consumer = if (!capped) (try { consumers.findConsumer(throwable) } catch (_: Throwable) { null }) else null
                if (capped) log.error(TAG, "looper restart cap (${config.maxLooperRestarts}) exceeded — treating as fatal")
                if (consumer == null) {
                    recordFatalCrash(throwable)
                    delegateToDownstream(Thread.currentThread(), throwable)
                    return
                }
                log.warn(TAG, "main looper exception consumed by rule=${consumer.ruleName}, restarting (#$n)", throwable)
                notifyListener(throwable, CrashSite.LOOPER, consumer.ruleName)
                // A throwing listener must not end the guard and crash the main thread.
                try { listener.onLooperRestart(n) } catch (_: Throwable) {}
            }
        }
    }

    /**
     * Counts only crashes that happen before the boot window was survived; once the count
     * reaches [SafeguardConfig.serialCrashThreshold] the listener is told.
     */
    private fun recordFatalCrash(exception: Throwable) {
        try {
            // Once the boot window is survived, fatal crashes are no longer counted.
            if (bootWatchdog.isBootSucceeded()) return
            // Stops the pending check from later marking this launch as survived after it has
            // crashed.
            bootWatchdog.cancelWatchdog()
            val crashCount = store.recordCrash()
            log.error(TAG, "boot-window fatal crash recorded, crashCount=$crashCount", exception)
            // Because the test is >=, with a threshold of 3 the listener is told on the third
            // counted crash and on every later one until the store is cleared.
            if (crashCount >= config.serialCrashThreshold) {
                try { listener.onFatalCrash(crashCount, exception) } catch (_: Throwable) {}
            }
        } catch (throwable: Throwable) {
            log.error(TAG, "recordFatalCrash failed", throwable)
        }
    }

    private fun delegateToDownstream(thread: Thread, exception: Throwable) {
        val downstream = downstreamHandler
        if (downstream == null) {
            // Without a downstream handler, the exception is only logged.
            log.error(TAG, "no downstream handler installed — exception ends here", exception)
            return
        }
        // Reset in finally, so the flag stays false even when the downstream handler throws.
        delegatingFlag.set(true)
        try {
            downstream.uncaughtException(thread, exception)
        } finally {
            delegatingFlag.set(false)
        }
    }

    private fun notifyListener(exception: Throwable, site: CrashSite, rule: String) {
        try {
            listener.onCrashConsumed(exception, site, rule)
        } catch (_: Throwable) {
            // Listener failures are ignored.
        }
    }

    companion object {
        private const val TAG = "SafeguardHandler"
    }
}
