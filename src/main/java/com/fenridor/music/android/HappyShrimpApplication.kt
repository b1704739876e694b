/*
 * Starts the app process, sending secondary processes down a short path and holding most SDK setup
 * in the main process until the user has consented. onCreate does the consent-free setup and
 * registers lifecycle callbacks that track the visible activity. It then hands
 * launchPostConsentInit to ConsentStore. initializePostConsentSdks starts the services in a fixed
 * order on the main dispatcher and moves the blocking calls to the IO dispatcher. Its last steps
 * mirror the login state into loginState, start the user-binding and push-logging collectors, and
 * set postConsentReadyState to true; the splash controller reads loginState.
 */
package com.fenridor.music.android

import hooks.attachActivityHooks
import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Process
import android.util.Log

import androidx.compose.runtime.internal.StabilityInferred

import accs.init.AccsInitializer
import accs.init.PushEvent
import accs.init.PushEventHandler
import accs.init.initialize as startPushInitialization

import app.analytics2.TelemetryHub

import app.AppServices
import app.alipay.FlavorBillingSetup
import app.analytics.AemAnalytics
import app.analytics.AnalyticsInitializer
import app.analytics.LaunchTracker
import app.analytics.TelemetryReporter
import app.auth.AuthFlavorSetup
import app.device2.ConsentStore
import app.devicephone.SecureTokenStorageHolder
import app.device2.PrivacyInitializer
import app.crashreport.CrashReporterInitializer
import app.devicephone.LaunchSession
import app.devicephone.SessionState
import mtop.gateway.MtopGatewayManager
import app.image.ArtworkLoader
import app.links.LinkHandler
import app.log.AppLogger
import app.log.TLogInitHelper
import app.network2.NetworkSecurityInitializer
import app.orange.OrangeInitializer
import app.orange.RemoteConfig
import app.perf.AppContextHolder
import app.perf.AppForegroundTracker
import app.perf.LaunchMonitor
import app.perf.MemoryTrimMonitor
import app.perf.PerfReporter
import app.perf.PerfSessionTracker
import app.push.PushIntentHelper
import app.resources.DrawableIds
import app.share.ShareBridgeInstaller
import app.share.api.SocialShareBridge
import app.splash.RegionConfig
import app.splash.SplashPlayer
import app.telemetry.ReporterHolder
import app.telemetry.SessionHolder
import app.push2.ManufacturerPush
import coil3.ImageLoader
import coil3.SingletonImageLoader
import com.alibaba.wireless.security.open.SecurityGuardManager
import com.ut.device.UTDevice
import com.ut.mini.module.appstatus.UTAppStatusMonitor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import safeguard.SafeguardIntegration

/**
 * Serves as the process Application and as Coil's singleton image loader factory; its fields live
 * for the whole process.
 */
@StabilityInferred(parameters = 0)
class HappyShrimpApplication : Application(), SingletonImageLoader.Factory {

    /**
     * Guard so the post-consent sequence runs at most once; it is read and set only inside
     * initializePostConsentSdks, which runs on the main dispatcher.
     */
    private var postConsentStarted = false

    /**
     * Activity last created, started or resumed, or null after it pauses; post-consent steps use
     * it to attach SDKs to a screen that is already showing when consent arrives.
     */
    @Volatile
    private var currentActivity: Activity? = null

    /**
     * Keeps registerActivityTracking from adding a second set of callbacks.
     */
    private var lifecycleRegistered = false

    /**
     * Checked once without a lock and again inside synchronized(this), so concurrent callers start
     * the binding collector only once.
     */
    @Volatile
    private var userSyncStarted = false

    /**
     * Same double-checked guard as userSyncStarted, for the push event collector.
     */
    @Volatile
    private var pushRegistrationStarted = false

    /**
     * The SupervisorJob keeps one failing child, such as a collector, from cancelling the others
     * in this scope.
     */
    private val appScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    private var statsTracker: AppForegroundTracker? = null

    /**
     * Becomes true only at the end of initializePostConsentSdks and is never reset; consumers read
     * it through postConsentReadyState.
     */
    private val _postConsentReady = MutableStateFlow(false)
    val postConsentReadyState: StateFlow<Boolean> = _postConsentReady.asStateFlow()

    /**
     * Mirror of the auth repository's session state; it stays Unknown until post-consent init
     * copies the session in, and it is handed to the splash player.
     */
    private val loginState = MutableStateFlow<SessionState>(SessionState.Unknown)

    /**
     * Coil calls this to build its singleton loader; construction is delegated to ArtworkLoader.
     */
    override fun newImageLoader(context: Context): ImageLoader {
        return ArtworkLoader.buildImageLoader(context)
    }

    override fun onCreate() {
        super.onCreate()

        // When no process name is found, resolveProcessName returns the package name, so the
        // process is treated as the main one.
        val processName = resolveProcessName()
        val isMainProcess = processName == packageName
        Log.i("HappyShrimpApp", "Application.onCreate begin (process=$processName, isMain=$isMainProcess)")

        // Consent is loaded in every process because both branches below depend on it.
        val consentStore = ConsentStore
        consentStore.init(this)

        // Secondary processes get only the in-process push setup, and only when reporting is
        // allowed; returning here skips all main-process setup.
        if (!isMainProcess) {
            if (consentStore.allowsReporting()) {
                AccsInitializer.initializeInProcess(this)
            }
            return
        }

        AppContextHolder.setApplication(this)
        SecureTokenStorageHolder.initialize(this)
        LaunchMonitor.recordApplicationStart()
        registerActivityTracking()
        SafeguardIntegration.install(this)
        // initializePostConsentSdks rechecks consent and its own flag, so extra invocations of
        // this callback do nothing.
        consentStore.runWhenConsented { launchPostConsentInit() }

        Log.i("HappyShrimpApp", "Application.onCreate end")
    }

    /**
     * Matches this pid against the running-process list; falls back to the package name if the
     * service is missing or no entry matches.
     */
    private fun resolveProcessName(): String {
        val pid = Process.myPid()
        val activityManager = getSystemService(ACTIVITY_SERVICE) as? ActivityManager
            ?: return packageName
        activityManager.runningAppProcesses?.firstOrNull { it.pid == pid }?.processName?.let { return it }
        return packageName
    }

    private fun registerActivityTracking() {
        if (lifecycleRegistered) {
            return
        }

        lifecycleRegistered = true

        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, bundle: android.os.Bundle?) {
                currentActivity = activity
            }

            override fun onActivityStarted(activity: Activity) {
                currentActivity = activity
            }

            override fun onActivityResumed(activity: Activity) {
                currentActivity = activity
            }

            // Cleared only if the paused activity is still the tracked one, so a late pause from
            // an older activity can't erase a newer one that already resumed.
            override fun onActivityPaused(activity: Activity) {
                if (currentActivity === activity) {
                    currentActivity = null
                }
            }

            override fun onActivityStopped(activity: Activity) = Unit

            override fun onActivitySaveInstanceState(activity: Activity, bundle: android.os.Bundle) = Unit

            override fun onActivityDestroyed(activity: Activity) = Unit
        })
    }

    private fun launchPostConsentInit() {
        // Main.immediate runs the body right away when the caller is already on the main thread
        // instead of posting it.
        appScope.launch(Dispatchers.Main.immediate) {
            initializePostConsentSdks()
        }
    }

    private suspend fun initializePostConsentSdks() {
        val consentStore = ConsentStore
        // The flag is checked and set before the first suspension point, so a second launch sees
        // true and returns.
        if (!consentStore.allowsReporting() || postConsentStarted) {
            return
        }
        postConsentStarted = true
        Log.i("HappyShrimpApp", "initializePostConsentSdks: begin")

        initSecurityGuard()

        // Each withContext moves one blocking initializer to IO and resumes on the main
        // dispatcher, so the steps between them stay on the main thread.
        withContext(Dispatchers.IO) {
            NetworkSecurityInitializer.init(this@HappyShrimpApplication)
        }

        // syncPrivacyUrls reads RemoteConfig, so it comes after this initializer call.
        OrangeInitializer.init(this, "YOUR_APP_KEY", "0.2.15", "YOUR_APP_SECRET", false)
        syncPrivacyUrls()

        SafeguardIntegration.syncRemoteConfig()

        LinkHandler.initialize(this)

        withContext(Dispatchers.IO) {
            CrashReporterInitializer.init(this@HappyShrimpApplication, "YOUR_APP_KEY", "0.2.15", "YOUR_APP_ID")
        }

        SafeguardIntegration.startLifecycleHook()
        withContext(Dispatchers.IO) {
            AnalyticsInitializer.init(this@HappyShrimpApplication, "YOUR_APP_KEY", "YOUR_APP_SECRET", "0.2.15", "YOUR_APP_ID", "adashx.ut.taobao.com", "h-adashx.ut.taobao.com", false)
        }
        // Analytics starts after an activity may already be showing, so the monitor is fed a start
        // event and, when an activity is visible, a creation event for it; any throw is ignored so
        // the sequence continues.
        try {
            UTAppStatusMonitor.getInstance().onActivityStarted(null)
            currentActivity?.let { UTAppStatusMonitor.getInstance().onActivityCreated(it, null) }
        } catch (_: Throwable) {
        }
        withContext(Dispatchers.IO) {
            PrivacyInitializer.init2(this@HappyShrimpApplication)
        }
        SafeguardIntegration.flushPendingReports()

        // currentActivity is null here when no activity is showing.
        AemAnalytics.initialize(this, "YOUR_AEM_APP_KEY", "101", "prod", currentActivity)

        // One session tracker is shared by SessionHolder, the memory trim monitor and the
        // foreground tracker; register is told whether an activity is already visible.
        val perfReporter = PerfReporter()
        ReporterHolder.reporter = perfReporter
        val session = PerfSessionTracker(this)
        SessionHolder.session = session
        MemoryTrimMonitor.registerOn(this, session)
        val tracker = AppForegroundTracker(this, session, mapOf("flavor" to "mainland", "version" to "0.2.15"))
        tracker.register(currentActivity != null)
        statsTracker = tracker

        withContext(Dispatchers.IO) {
            MtopGatewayManager.initialize(this@HappyShrimpApplication, "0.2.15")
        }
        AccsInitializer.prepareLifecycle(this)
        // The device id falls back to an empty string on null or on any throw, and that value goes
        // to both logging and telemetry below.
        val utdid = withContext(Dispatchers.IO) {
            try { UTDevice.getUtdid(this@HappyShrimpApplication) ?: "" } catch (_: Throwable) { "" }
        }
        // Push and log setup runs in appScope with consent rechecked through isSdkAccessAllowed;
        // failures are logged through onFailure.
        startPushInitialization(
            scope = appScope,
            isSdkAccessAllowed = { consentStore.allowsReporting() },
            initializeAccs = { AccsInitializer.initialize(this) },
            initializeManufacturerPush = { ManufacturerPush.initialize(this) },
            initializeLogging = { initTLog(utdid) },
            onFailure = { Log.e("HappyShrimpApp", "Post-consent push/log initialization failed", it) },
        )

        TelemetryHub.setReporter(
            TelemetryReporter(utdid, "mainland", "0.2.15") { getEnvironmentName() }
        )
        LaunchTracker.register(this, currentActivity != null)
        // The cold-start report is posted to the main looper 1500 ms from this point.
        Handler(mainLooper).postDelayed({ LaunchTracker.reportColdStart() }, 1500)

        startPushRegistration()

        AuthFlavorSetup.initialize(this)
        startUserBindingSync()
        FlavorBillingSetup.initialize(this)
        // The payment provider installed here is bound to the activity already resumed, as on each resume.
        currentActivity?.let { attachActivityHooks(it) }
        ShareBridgeInstaller.install(this)

        val services = AppServices
        services.initializeCreate()
        services.initializeMusic(this)

        currentActivity?.let { SocialShareBridge.attachActivity(it) }

        // The current value is copied before collecting, so loginState leaves Unknown at once; the
        // collector then keeps it in step with the repository.
        loginState.value = services.authRepository.sessionState.value
        appScope.launch {
            AppServices.authRepository.sessionState.collect { state -> loginState.value = state }
        }

        // Set only after every step above has run, so observers of postConsentReadyState can rely
        // on them.
        _postConsentReady.value = true

        LaunchMonitor.arm()

        Log.i("HappyShrimpApp", "initializePostConsentSdks: end")
    }

    private fun startUserBindingSync() {
        if (userSyncStarted) return
        synchronized(this) {
            if (userSyncStarted) return
            userSyncStarted = true
        }
        appScope.launch {
            // Example: Granted with userId " 42 " gives "42"; Denied, or a blank id, gives null,
            // meaning logged out; distinctUntilChanged drops repeats, so the same user arriving
            // twice is bound once.
            AppServices.authRepository.sessionState
                // Wait until the session state is known before binding
                .filter { state -> state !is SessionState.Unknown }
                .map { state -> (state as? SessionState.Granted)?.session?.userId?.trim()?.takeIf { it.isNotEmpty() } }
                .distinctUntilChanged()
                .collect { userId ->
                    val isLoggedIn = userId != null
                    Log.i("HappyShrimpApp", "ACCS user binding sync: loggedIn=$isLoggedIn")
                    // A null id is passed on to both TLog and the push channel.
                    TLogInitHelper.setUserId(userId)
                    AccsInitializer.setUserId(userId)
                }
        }
    }

    private fun initSecurityGuard() {
        // Consent is checked again so a direct call without consent does nothing.
        if (!ConsentStore.allowsReporting()) return
        Log.i("HappyShrimpApp", "SecurityGuard: begin")
        getDrawable(DrawableIds.securityGuardPrimary)
        getDrawable(DrawableIds.securityGuardSecondary)
        try {
            val initComponent = SecurityGuardManager.getInitializer()
            Log.i("HappyShrimpApp", "SecurityGuard: getInitializer()=${initComponent != null}")
            // A null initializer or a thrown error is only logged, so the rest of post-consent
            // init still runs.
            if (initComponent == null) {
                Log.w("HappyShrimpApp", "SecurityGuard: getInitializer() returned null, skip")
                return
            }
            val result = initComponent.initialize(applicationContext)
            Log.i("HappyShrimpApp", "SecurityGuard: initialize result=$result")
        } catch (e: Throwable) {
            Log.e("HappyShrimpApp", "SecurityGuard: initialize failed", e)
        }
    }

    /**
     * Example: with the region enabled and no consent yet, the splash gets a fixed Denied flow and
     * finishes when the video ends; otherwise it follows loginState, which stays Unknown until
     * post-consent init copies the session.
     */
    fun createLaunchSplashController(): SplashPlayer {
        AppLogger.info("LaunchSplash", "stage=create_controller")
        val regionEnabled = RegionConfig().isEnabled
        val showConsentPage = regionEnabled && !ConsentStore.isConsented()
        return SplashPlayer(
            context = this,
            session = LaunchSession(RegionConfig().region),
            sessionState = if (showConsentPage) MutableStateFlow<SessionState>(SessionState.Denied) else loginState,
            finishOnVideoEnd = showConsentPage,
        )
    }

    private fun getEnvironmentName(): String {
        return "production"
    }

    private fun startPushRegistration() {
        if (pushRegistrationStarted) {
            return
        }
        synchronized(this) {
            if (pushRegistrationStarted) {
                return
            }
            pushRegistrationStarted = true
        }

        val eventHandler = PushEventHandler
        // The snapshot logs only whether a token exists and a sanitized vendor, never the token
        // itself.
        val agooTokenPresent = !eventHandler.deviceTokenFlow.value.isNullOrBlank()
        val manufacturerVendor = eventHandler.manufacturerRegistrationFlow.value?.vendor
        AppLogger.debug(
            "PushDelivery",
            "stage=registration_snapshot, agooTokenPresent=$agooTokenPresent, " +
                "manufacturer=${PushIntentHelper.sanitizeForLog(manufacturerVendor)}",
        )

        appScope.launch {
            // This collector only logs; message and service events fall through to Unit.
            eventHandler.eventFlow.collect { event ->
                when (event) {
                    is PushEvent.RegisterSuccess -> {
                        AppLogger.debug(
                            "PushDelivery",
                            "stage=agoo_registration_result, success=true, " +
                                "tokenPresent=${!event.deviceToken.isNullOrBlank()}",
                        )
                    }
                    is PushEvent.RegisterFailure -> {
                        AppLogger.warn(
                            "PushDelivery",
                            "stage=agoo_registration_result, success=false, " +
                                "errorCode=${PushIntentHelper.sanitizeForLog(event.errCode)}",
                        )
                    }
                    is PushEvent.ManufacturerRegistered -> {
                        AppLogger.debug(
                            "PushDelivery",
                            "stage=manufacturer_registration_result, success=true, " +
                                "vendor=${PushIntentHelper.sanitizeForLog(event.vendor)}",
                        )
                    }
                    is PushEvent.ManufacturerRegisterFailure -> {
                        AppLogger.warn(
                            "PushDelivery",
                            "stage=manufacturer_registration_result, success=false, " +
                                "vendor=${PushIntentHelper.sanitizeForLog(event.vendor)}, " +
                                "errorCode=${event.errorCode}",
                        )
                    }
                    is PushEvent.MessageReceived,
                    is PushEvent.ServiceError,
                    is PushEvent.ServiceRegistered,
                    is PushEvent.ServiceUnregistered -> Unit
                }
            }
        }
    }

    /**
     * Called through initializeLogging in the push initializer, with the device id read earlier.
     */
    private fun initTLog(utdid: String) {
        val helper = TLogInitHelper
        helper.init(this, "YOUR_APP_KEY")
        helper.start(
            this,
            appKey = "YOUR_APP_KEY",
            appVersion = "0.2.15",
            utdid = utdid,
            rsaPublicKey = "YOUR_TLOG_RSA_PUBLIC_KEY",
        )
        AppLogger.debug("HappyShrimpApp", "TLog initialized, testing log write")
    }

    /**
     * Same seven keys as syncPrivacyUrls, for whichever namespace the subscription reports.
     */
    private fun syncNamespaceUrls(namespace: String) {
        syncConfigValue(namespace, "privacyUrl")
        syncConfigValue(namespace, "termsUrl")
        syncConfigValue(namespace, "personal_info_collection_url")
        syncConfigValue(namespace, "third_party_sharing_url")
        syncConfigValue(namespace, "points_policy_url")
        syncConfigValue(namespace, "inapppurchase_service_terms_url")
        syncConfigValue(namespace, "contact_url")
    }

    /**
     * Blank or missing values (default "") are skipped, so a cached URL is never replaced by an
     * empty one.
     */
    private fun syncConfigValue(namespace: String, key: String) {
        val value = RemoteConfig.getString(namespace, key, "")
        if (value.isNotBlank()) {
            ConsentStore.cacheUrl(key, value)
        }
    }

    /**
     * Copies seven URL keys from the namespace into ConsentStore now, then subscribes so that
     * syncNamespaceUrls repeats the copy for the namespace the callback reports.
     */
    private fun syncPrivacyUrls() {
        val namespace = "happyMusicAndroid"
        syncConfigValue(namespace, "privacyUrl")
        syncConfigValue(namespace, "termsUrl")
        syncConfigValue(namespace, "personal_info_collection_url")
        syncConfigValue(namespace, "third_party_sharing_url")
        syncConfigValue(namespace, "points_policy_url")
        syncConfigValue(namespace, "inapppurchase_service_terms_url")
        syncConfigValue(namespace, "contact_url")
        RemoteConfig.subscribe(arrayOf(namespace)) { ns ->
            syncNamespaceUrls(ns)
        }
    }

    companion object
}
