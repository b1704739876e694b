package safeguard

import android.app.Application
import android.os.SystemClock
import config.ConfigStore
import config.OrangeConfigStore
import config.RemoteConfig
import config.SafeguardMode
import app.safeguard.LogSink
import app.safeguard.Logger
import app.safeguard.Safeguard
import app.safeguard.SafeguardConfig
import app.recovery.RecoveryLevelClassifier
import app.recovery.SafeguardRecovery
import app.crash.rules.KnownCrashRules

/**
 * Boot-time safeguard bootstrapping.
 *
 *  1. [install] loads the persisted config through [OrangeConfigStore], decides whether the
 *     safeguard is active, registers the known crash rules, installs [Safeguard] and runs a
 *     recovery plan when the crash count calls for one.
 *  2. [syncRemoteConfig] hands off to [SafeguardConfigSync], which persists fresh safeguard
 *     config from OrangeConfig; new values take effect on the next boot.
 *  3. [startLifecycleHook] asks [Safeguard] to reinstall itself as the outermost layer.
 *  4. [flushPendingReports] sends the reports queued by [SafeguardReporter].
 *  5. [isInstalled] tells whether [install] selected a recovery level.
 */
object SafeguardIntegration {
    private var installed: Boolean = false

    @Volatile
    private var store: ConfigStore? = null

    @Volatile
    private var reporter: SafeguardReporter? = null

    /**
     * Full first-frame safeguard bootstrap.
     *
     * Decides the activation snapshot, registers known rules, installs [Safeguard] and runs the
     * recovery cascade. Wrapped in try/catch so a bug in safeguard code never aborts boot.
     */
    fun install(application: Application) {
        val log = LogSink
        val startedAt = SystemClock.elapsedRealtime()
        try {
            val configStore = OrangeConfigStore(application)
            // Assigned before anything below can throw, so syncRemoteConfig still works when
            // install fails partway or the safeguard is inactive.
            store = configStore
            val safeguardReporter = SafeguardReporter(configStore, log)
            // Set before the activation check, so flushPendingReports drains the queue even on
            // boots where the safeguard stays off.
            reporter = safeguardReporter

            // This is the copy persisted by an earlier sync. Values fetched during this run are
            // saved for the next boot and are not applied here.
            val remote = configStore.load()
            val active = shouldActivate(remote, configStore)
            val config = SafeguardConfig(
                isEnabled = active,
                isLifecycleHookEnabled = remote.lifecycleHook,
                serialCrashThreshold = remote.serialCrashThreshold,
                bootWindowMillis = remote.bootWindowMillis,
                maxLooperRestarts = remote.maxLooperRestarts,
                recoveryThresholds = remote.recoveryThresholds,
            )

            // Inactive boots skip rule registration, install, recovery and warmUp, and installed
            // stays false.
            if (!active) {
                log.info(
                    "SafeguardIntegration",
                    "install: inactive (orange enable_safeguard=${remote.enabled}, debugOverride=n/a)",
                )
                return
            }

            // Register the built-in exception consumers before installing.
            for (consumer in KnownCrashRules.knownRules()) {
                Safeguard.addExceptionConsumer(consumer)
            }
            Safeguard.install(
                config = config,
                store = configStore,
                listener = safeguardReporter,
                log = log,
            )
            // Combines the remote whitelist with the locally persisted entries.
            // SafeguardConfigSync applies the same merge on each refresh.
            Safeguard.setWhitelistSubstrings(remote.whitelist + configStore.persistedWhitelist())

            val crashCount = configStore.crashCount()
            // A null level means crashCount is below every threshold. Then no recovery runs and
            // isInstalled reports false, even though Safeguard.install has run.
            val level = RecoveryLevelClassifier.classify(crashCount, config.recoveryThresholds)
            installed = level != null
            if (level != null) {
                val recovery = SafeguardRecovery(
                    store = configStore,
                    listener = safeguardReporter,
                    log = log,
                )
                recovery.execute(level, crashCount, RecoveryTargets.tasksFor(level, application))
            }

            warmUp(configStore, log)

            // elapsedRealtime is monotonic, so wall-clock changes during boot cannot skew the
            // duration.
            val elapsed = SystemClock.elapsedRealtime() - startedAt
            log.info(
                "SafeguardIntegration",
                "install: done in ${elapsed}ms (crashCount=$crashCount, " +
                    "recovery=${level?.name ?: "none"}, " +
                    "lifecycleHook=${Safeguard.isLifecycleHookActive})",
            )
        } catch (throwable: Throwable) {
            // Catching Throwable also covers Errors. store and reporter may already be set when
            // this runs.
            log.error("SafeguardIntegration", "install failed — continuing boot unprotected", throwable)
        }
    }

    /** True when [install] selected a recovery level on this boot. */
    val isInstalled: Boolean get() = installed

    /** Sends the reports queued by [SafeguardReporter]; no-op before [install]. */
    fun flushPendingReports() {
        reporter?.drainPendingReports()
    }

    /** Reinstall the lifecycle wrapper as the outermost layer. */
    fun startLifecycleHook() {
        Safeguard.reinstallAsOutermost()
    }

    /**
     * Refresh the persisted safeguard config from OrangeConfig via [SafeguardConfigSync].
     * No-op when [install] hasn't been called yet.
     */
    fun syncRemoteConfig() {
        // Read the volatile field once, so the null check and the call see the same instance.
        val configStore = store
        if (configStore == null) {
            LogSink.warn("SafeguardIntegration", "syncRemoteConfig: install() not called yet, skipping")
            return
        }
        SafeguardConfigSync.syncRemoteConfig(configStore, LogSink)
    }

    private fun shouldActivate(remote: RemoteConfig, store: ConfigStore): Boolean {
        // No local override: the Orange flag decides.
        val mode = SafeguardMode.FOLLOW_ORANGE
        // An exhaustive when expression over the enum, so adding a SafeguardMode value fails to
        // compile until it is handled here.
        return when (mode) {
            SafeguardMode.FORCE_ON -> true
            SafeguardMode.FORCE_OFF -> false
            SafeguardMode.FOLLOW_ORANGE -> remote.enabled
        }
    }

    /** Post-install hook; currently does nothing. */
    private fun warmUp(store: ConfigStore, log: Logger) {
    }
}
