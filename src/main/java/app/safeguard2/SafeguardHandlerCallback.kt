package app.safeguard2

import android.os.Handler
import android.os.Message
import app.crash.rules.CrashRuleRegistry
import app.safeguard.CrashListener
import app.safeguard.CrashSite
import app.safeguard.Logger

/**
 * The [android.os.Handler.Callback] installed on ActivityThread's `mH`
 * handler. It runs the previous callback (if any) and, unless that
 * callback handled the message, the original Handler.
 *
 * **Composition contract.**
 * ```
 *   handleMessage(message):
 *     try { delegate?.handleMessage(message) or originalHandler.handleMessage(message) }
 *     catch (e : Exception) {
 *       consumers.findConsumer(e)?.let { rule ->
 *         log; listener.onConsumed(e, LIFECYCLE, rule.ruleName); return true
 *       }
 *       if (classifier.isLifecycleMessage(message.what) && finisher.finish(message)) {
 *         log; listener.onIntercepted(e); return true
 *       }
 *       throw e    // re-throw: not ours
 *     }
 *     return true
 * ```
 *
 * Failures of the consumer lookup and of the listener are ignored.
 */
class SafeguardHandlerCallback(
    private val originalHandler: Handler,
    private val delegate: Handler.Callback?,
    private val classifier: CrashClassifier,
    private val finisher: ActivityFinisher,
    private val consumers: CrashRuleRegistry,
    private val listener: CrashListener,
    private val log: Logger,
) : Handler.Callback {

    /**
     * Always returns true unless it rethrows. Handler.dispatchMessage then skips its own
     * handleMessage call, which this method has already made.
     */
    override fun handleMessage(message: Message): Boolean {
        // Only Exception is caught, so an Error skips the consumer rules and the finisher and
        // propagates.
        return try {
            // The delegate runs inside the try, so its exceptions go
            // through the same pipeline (consumer, lifecycle gate,
            // propagate) as the original handler's.
            val handled = delegate?.handleMessage(message)
            // A missing delegate (null) and one returning false both pass the message to the
            // original handler.
            if (handled != true) {
                originalHandler.handleMessage(message)
            }
            true
        } catch (e: Exception) {
            // 1. Try the consumer rules first.
            val consumer = runCatching { consumers.findConsumer(e) }.getOrNull()
            // Consumer rules are checked before the lifecycle check, so a matching rule swallows
            // the exception for any message code.
            if (consumer != null) {
                log.warn(
                    "SafeguardLifecycle",
                    "lifecycle message exception consumed by rule=${consumer.ruleName} (what=${message.what})",
                    e,
                )
                // A throwing listener must not turn a swallowed exception into a crash.
                runCatching { listener.onCrashConsumed(e, CrashSite.LIFECYCLE, consumer.ruleName) }
                return true
            }
            // 2. Lifecycle message whose activity could be finished.
            if (
                classifier.isLifecycleMessage(message.what) &&
                finisher.finish(message)
            ) {
                // The && skips finisher.finish for non-lifecycle codes, and a false from the
                // finisher falls through to the rethrow.
                log.error(
                    "SafeguardLifecycle",
                    "lifecycle crash intercepted (what=${message.what}) — crashing activity finished, process survives",
                    e,
                )
                runCatching { listener.onIntercepted(e) }
                return true
            }
            // 3. Not ours — re-throw to the OS handler.
            throw e
        }
    }
}
