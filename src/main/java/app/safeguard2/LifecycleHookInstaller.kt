package app.safeguard2

import android.os.Handler
import app.crash.rules.CrashRuleRegistry
import app.safeguard.CrashListener
import app.safeguard.Logger

/**
 * Reflectively replaces the `Handler.Callback` of the internal `mH` Handler
 * that ActivityThread uses for main-thread messages with a
 * [SafeguardHandlerCallback]. The only contract with ActivityThread is the
 * reflective names "currentActivityThread", "mH" and Handler's "mCallback".
 *
 * **Auto-chaining.** The wrapper keeps the callback that was set before it
 * and forwards to it first, so an earlier-installed callback still sees
 * messages too.
 */
object LifecycleHookInstaller {

    /**
     * Volatile so that isInstalled on other threads sees the flag once it is set.
     */
    @Volatile
    private var installed: Boolean = false

    /**
     * Install the lifecycle hook. Idempotent — a second call is a no-op
     * that returns `true`. Returns `false` if the hook could not be
     * installed; the failure is logged and reported to [listener], and
     * lifecycle crashes are *not* intercepted in that case.
     */
    fun install(
        classifier: CrashClassifier,
        finisher: ActivityFinisher,
        consumers: CrashRuleRegistry,
        listener: CrashListener,
        log: Logger,
    ): Boolean {
        // The flag guards against wrapping the wrapper. A second install would chain a new
        // callback onto the existing one.
        if (installed) {
            log.warn("SafeguardLifecycleHook", "install: already installed, ignoring")
            return true
        }
        return try {
            // Any missing class, method or field, or a failed cast, lands in the catch. mCallback
            // is then left unchanged.
            val atClz = Class.forName("android.app.ActivityThread")

            // 1. Resolve the live ActivityThread for THIS process.
            val at = atClz
                .getDeclaredMethod("currentActivityThread")
                .apply { isAccessible = true }
                .invoke(null)
                ?: error("currentActivityThread() returned null")

            // 2. Pull the mH Handler instance.
            val mH = atClz
                .getDeclaredField("mH")
                .apply { isAccessible = true }
                .get(at) as android.os.Handler

            // 3. Read the existing Handler.Callback, if any.
            val callbackField = android.os.Handler::class.java
                .getDeclaredField("mCallback")
                .apply { isAccessible = true }
            // A null callback, or one that is not a Handler.Callback, becomes a null delegate.
            val existingCallback = callbackField.get(mH) as? android.os.Handler.Callback

            // 4. Install the wrapper in place of the existing callback.
            val wrapper = SafeguardHandlerCallback(
                originalHandler = mH,
                delegate = existingCallback,
                classifier = classifier,
                finisher = finisher,
                consumers = consumers,
                listener = listener,
                log = log,
            )

            // The wrapper already holds the earlier callback before it replaces it, so that
            // callback is still called.
            callbackField.set(mH, wrapper)

            // Set only after the swap succeeds, so a failed install leaves it false and a later
            // call tries again.
            installed = true

            log.info(
                "SafeguardLifecycleHook",
                "install: hooked mH.mCallback (existing=${existingCallback?.javaClass?.name})",
            )
            true
        } catch (t: Throwable) {
            log.error("SafeguardLifecycleHook", "install failed — lifecycle protection disabled for this launch", t)
            // A throwing listener must not change the result, so install still returns false.
            try { listener.onInstallFailed(t) } catch (ignored: Throwable) { /* user listener; trust boundary */ }
            false
        }
    }

    /** Whether [install] has hooked this process. */
    fun isInstalled(): Boolean = installed
}
