package safeguard

import app.analytics2.Analytics
import config.ConfigStore
import config.PendingReport
import app.crash.CrashReporter
import app.safeguard.CrashListener
import app.safeguard.CrashSite
import app.safeguard.Logger
import app.recovery.RecoveryReport

/**
 * Bridges safeguard lifecycle events to [CrashReporter] and [Analytics]. Events raised
 * before [drainPendingReports] runs are queued in [store]. Reporting failures are caught
 * and logged.
 */
class SafeguardReporter internal constructor(
    private val store: ConfigStore,
    private val log: Logger,
    private val clock: () -> Long = System::currentTimeMillis,
) : CrashListener {

    /**
     * Volatile so callbacks on other threads see the switch to live sending.
     */
    @Volatile
    private var draining = false

    override fun onFatalCrash(count: Int, lastException: Throwable?) {
        log.error("SafeguardReporting", "serial crashes detected: count=$count")
        // Serial crash events are never sent live. They wait for a drain even after draining has
        // started.
        queueDurably(
            event = "safeguard_serial_crash_detected",
            properties = mapOf(
                "crash_count" to count.toString(),
                "exception_class" to (lastException?.javaClass?.name ?: "unknown"),
                "message_hash" to messageHash(lastException),
                "ts" to clock().toString(),
            ),
        )
    }

    /**
     * The lifecycle hook intercepted a crash. Recorded as a non-fatal, then sent
     * or queued as an analytics event.
     */
    override fun onIntercepted(throwable: Throwable) {
        breadcrumb("lifecycle crash intercepted: ${throwable.javaClass.simpleName}")
        // Failures here are swallowed so the analytics event below is still sent or queued.
        try {
            CrashReporter.get().recordNonFatal(
                throwable,
                mapOf("safeguard_source" to "LIFECYCLE_FINISH"),
            )
        } catch (t: Throwable) {
            // Best-effort.
        }
        sendOrQueue(
            event = "safeguard_lifecycle_crash_intercepted",
            properties = mapOf(
                "exception_class" to throwable.javaClass.name,
                "message_hash" to messageHash(throwable),
            ),
        )
    }

    /**
     * Records a breadcrumb only; no analytics event is sent.
     */
    override fun onRecoveryRequested() {
        breadcrumb("boot succeeded — crash count reset")
    }

    override fun onRecovery(report: RecoveryReport) {
        breadcrumb("recovery executed: ${report.summary()}")
        sendOrQueue(
            event = "safeguard_recovery_executed",
            properties = mapOf(
                "level" to report.level.name,
                "crash_count" to report.crashCountAtDecision.toString(),
                "deleted_path_count" to report.deletedPathCount.toString(),
                "error_count" to report.errorCount.toString(),
                "elapsed_ms" to report.totalElapsedMillis.toString(),
                "ts" to report.timestampMillis.toString(),
            ),
        )
    }

    override fun onInstallFailed(reason: Throwable) {
        breadcrumb("lifecycle hook failed: ${reason.javaClass.simpleName}")
        sendOrQueue(
            event = "safeguard_hook_failed",
            properties = mapOf("reason_class" to reason.javaClass.name),
        )
    }

    /**
     * A rule consumer decided the exception should be swallowed instead of
     * forwarded to the default handler: breadcrumb + non-fatal + analytics.
     */
    override fun onCrashConsumed(
        throwable: Throwable,
        source: CrashSite,
        ruleName: String,
    ) {
        breadcrumb(
            "exception consumed: source=${source.name} " +
                "rule=$ruleName class=${throwable.javaClass.simpleName}",
        )
        try {
            CrashReporter.get().recordNonFatal(
                throwable,
                mapOf(
                    "safeguard_source" to source.name,
                    "matched_rule" to ruleName,
                ),
            )
        } catch (t: Throwable) {
            // Best-effort.
        }
        sendOrQueue(
            event = "safeguard_exception_consumed",
            properties = mapOf(
                "source" to source.name,
                "matched_rule" to ruleName,
                "exception_class" to throwable.javaClass.name,
                "message_hash" to messageHash(throwable),
            ),
        )
    }

    override fun onLooperRestart(count: Int) {
        // Values are strings because every event property is a String.
        sendOrQueue("safeguard_looper_restarted", mapOf("restart_count" to count.toString()))
    }

    /**
     * Sends the [PendingReport] entries queued in [store] to [Analytics] and clears
     * the queue. From then on, [sendOrQueue] sends events directly. Never throws
     * back into the caller.
     */
    fun drainPendingReports() {
        // Set first, so events raised during the drain go live instead of into a queue about to be
        // cleared. It stays set even when the queue is empty or the drain fails.
        draining = true
        try {
            val items = store.pendingReports()
            // Returns without touching the queue.
            if (items.isEmpty()) return
            val analytics = Analytics.get()
            for (report in items) {
                analytics.track(report.name, "safeguard", report.properties)
            }
            // Cleared only after every report is tracked. If one track call throws, nothing is
            // cleared and reports already sent are sent again on a later drain.
            store.clearPendingReports()
            log.info("SafeguardReporting", "drainPendingReports: ${items.size} reports flushed")
        } catch (t: Throwable) {
            log.error("SafeguardReporting", "drainPendingReports failed", t)
        }
    }

    // region internals

    /** Always queues [event] in [store], even after the drain. */
    private fun queueDurably(event: String, properties: Map<String, String>) {
        try {
            store.enqueue(PendingReport(event, properties))
        } catch (t: Throwable) {
            log.error("SafeguardReporting", "queueDurably($event) failed", t)
        }
    }

    /**
     * Sends live once [drainPendingReports] has been called; queues for the
     * drain otherwise.
     */
    private fun sendOrQueue(event: String, properties: Map<String, String>) {
        try {
            if (draining) {
                // Pending reports have been drained; send directly.
                Analytics.get().track(event, "safeguard", properties)
            } else {
                store.enqueue(PendingReport(event, properties))
            }
        } catch (t: Throwable) {
            log.error("SafeguardReporting", "sendOrQueue($event) failed", t)
        }
    }

    /**
     * The unsigned hex avoids a minus sign: a hashCode of -1 gives "ffffffff". A null throwable or
     * message gives "0".
     */
    private fun messageHash(throwable: Throwable?): String =
        throwable?.message?.hashCode()?.toUInt()?.toString(radix = 16) ?: "0"

    private fun breadcrumb(message: String) {
        try {
            CrashReporter.get().leaveBreadcrumb(message, "safeguard")
        } catch (t: Throwable) {
            // Crash reporter unavailable; the log below still records the message.
        }
        log.info("SafeguardReporting", message)
    }

    // endregion
}
