package app.safeguard

import config.ConfigStore
import android.os.Build
import app.crash.rules.CrashRuleRegistry
import app.crash.rules.ExceptionRule
import app.crash.rules.SubstringRule
import app.safeguard2.ActivityFinisher
import app.safeguard2.CrashClassifier
import app.safeguard2.LifecycleHookInstaller

/**
 * Entry point of the crash safeguard: installs [SafeguardHandler] as the default
 * uncaught-exception handler and manages its exception rules.
 */
object Safeguard {

    @Volatile private var installedHandler: SafeguardHandler? = null
    @Volatile private var bootWatchdog: BootWatchdog? = null
    @Volatile private var crashStore: ConfigStore? = null
    /**
     * Process-wide registry. Rules added before install are still consulted once the handler is
     * active.
     */
    private val consumers: CrashRuleRegistry = CrashRuleRegistry()
    private val whitelist: SubstringRule = SubstringRule()
    @Volatile private var logger: Logger = LogSink

    /**
     * Installs the safeguard. A second call only updates the logger and returns true;
     * returns false when disabled by [config].
     *
     * Wiring:
     * 1. The internal [SubstringRule] is registered with the [CrashRuleRegistry].
     * 2. [BootWatchdog] started; on survival clears [store] and notifies [listener].
     * 3. [SafeguardHandler] installed; captured prev handler wired as downstream + system.
     * 4. [LifecycleHookInstaller] installed when [SafeguardConfig.isLifecycleHookEnabled].
     */
    fun install(
        config: SafeguardConfig,
        store: ConfigStore,
        listener: CrashListener,
        scheduler: Scheduler = HandlerScheduler(),
        looperGuard: LooperGuard = MainLooperGuard(),
        log: Logger = LogSink,
    ): Boolean {
        // Updated even on a repeated or disabled install, so later calls log through the most
        // recent logger.
        logger = log
        if (isInstalled) {
            log.warn(TAG, "install: already installed, ignoring")
            return true
        }

        if (!config.isEnabled) {
            log.info(TAG, "install: disabled by config — safeguard inactive this launch")
            return false
        }

        this.crashStore = store
        // Registered only on an enabled install. Substrings set earlier still apply because the
        // same instance is used.
        consumers.register(whitelist)

        val watchdog = BootWatchdog(
            scheduler = scheduler,
            log = log,
            onBootSucceeded = { recoverAndClear(store, listener) },
        )
        this.bootWatchdog = watchdog

        val handler = SafeguardHandler(
            config = config,
            store = store,
            consumers = consumers,
            listener = listener,
            bootWatchdog = watchdog,
            looperGuard = looperGuard,
            log = log,
        )

        // The prior default serves as both system fallback and downstream. Only the downstream is
        // later replaced by reinstallAsOutermost.
        val prevUncaught: Thread.UncaughtExceptionHandler? =
            Thread.getDefaultUncaughtExceptionHandler()
        handler.setDownstreamHandler(prevUncaught)
        handler.setSystemHandler(prevUncaught)
        // Wired before becoming the default, so no exception can reach the handler without its
        // chain set.
        Thread.setDefaultUncaughtExceptionHandler(handler)

        // Set after the handler becomes the default, so isInstalled turns true only once it is
        // active.
        installedHandler = handler

        // The boot window is measured from this point, after the handler is in place.
        watchdog.start(config.bootWindowMillis)

        log.info(
            TAG,
            "install: handler installed, bootWindowMillis=${config.bootWindowMillis}, " +
                "crashCount=${store.crashCount()}, " +
                "previousDefault=${prevUncaught?.javaClass?.name}",
        )

        if (config.isLifecycleHookEnabled) {
            val sdk = Build.VERSION.SDK_INT
            LifecycleHookInstaller.install(
                classifier = CrashClassifier(sdk),
                finisher = ActivityFinisher.create(sdk, log),
                consumers = consumers,
                listener = listener,
                log = log,
            )
        } else {
            log.info(TAG, "install: lifecycle hook disabled by config")
        }

        return true
    }

    /**
     * Makes the installed handler the default uncaught-exception handler again, with the
     * current default as its downstream. Use after another component replaced the default.
     */
    fun reinstallAsOutermost() {
        val handler = installedHandler
        if (handler == null) {
            logger.info(TAG, "reinstallAsOutermost: not installed, nothing to do")
            return
        }
        val currentDefault = Thread.getDefaultUncaughtExceptionHandler()
        // Identity check that keeps the handler from being made its own downstream.
        if (currentDefault === handler) {
            logger.info(TAG, "reinstallAsOutermost: already outermost")
            return
        }
        // The earlier downstream is dropped. If the new default forwards to its own previous
        // default (this handler), the chain loops back, and the handler routes that re-entry to
        // the system handler.
        handler.setDownstreamHandler(currentDefault)
        Thread.setDefaultUncaughtExceptionHandler(handler)
        logger.info(TAG, "reinstallAsOutermost: downstream=${currentDefault?.javaClass?.name}")
    }

    /** Registers a rule that consumes matching exceptions. */
    fun addExceptionConsumer(consumer: ExceptionRule) {
        consumers.register(consumer)
        logger.info(TAG, "addExceptionConsumer: rule=${consumer.ruleName}")
    }

    /** Sets the substrings matched by the whitelist rule registered during [install]. */
    fun setWhitelistSubstrings(substrings: List<String>) {
        // Updates the shared whitelist instance, taking effect immediately, including before
        // install.
        whitelist.setSubstrings(substrings)
        logger.info(TAG, "setWhitelistSubstrings: ${substrings.size} rules")
    }

    val isInstalled: Boolean
        get() = installedHandler != null

    /** True when the lifecycle hook is installed. */
    val isLifecycleHookActive: Boolean
        get() = LifecycleHookInstaller.isInstalled()

    /**
     * Runs from the boot check on the main looper. The store is cleared first, so the crash count
     * resets even when the listener throws.
     */
    private fun recoverAndClear(store: ConfigStore, listener: CrashListener) {
        store.clear()
        try { listener.onRecoveryRequested() } catch (_: Throwable) {}
    }

    private const val TAG = "Safeguard"
}
