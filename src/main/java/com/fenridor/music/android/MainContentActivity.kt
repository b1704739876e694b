/*
 * Hosts the app's Compose launch sequence behind a splash controller taken from a view model, and
 * turns each incoming intent into an attribution, a push-click event and a pending deep link. The
 * launch link lives in Compose state, so the UI sees it at once and clears it once consumed.
 * Screen orientation is recomputed whenever the controller's finished flag flips or the
 * configuration changes, measuring the largest window once at most per finished phase. A valid
 * external link also makes finishing the launch move the task to the background.
 */
package com.fenridor.music.android

import app.analytics2.AnalyticsEvents
import app.analytics2.TelemetryHub
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.addCallback
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.lifecycleScope
import app.analytics.LaunchTracker
import dialog.DeveloperInteractionHost
import hooks.attachActivityHooks
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import app.log.AppLogger
import intents.LaunchIntentHandler
import app.perf.LaunchMonitor
import app.push.parseOpenTelemetry
import secure.applyWindowFlags
import app.share.api.SocialShareBridge
import app.splash.FirstDrawGate
import app.splash.LaunchSplashViewModel
import startup.SplashScreenController
import app.resources.HappyShrimpTheme
import ui.computeOrientation
import app.resources.getDataUriString
import app.resources.isInAppRoute
import app.resources.isValidRoute
import app.resources.LaunchSequence
import app.resources.setupSystemBars
import app.resources.withNightMode

class MainContentActivity : ComponentActivity() {

    private lateinit var firstDrawGate: FirstDrawGate

    // 为 true 时，返回操作将任务移到后台
    private var welcomeVisible by mutableStateOf(false)

    private var pendingLink: String? by mutableStateOf(null)

    private val viewModel: LaunchSplashViewModel by viewModels {
        val application = application as HappyShrimpApplication
        LaunchSplashViewModel.Factory {
            application.createLaunchSplashController()
        }
    }
    /**
     * Stays true while the splash is unfinished and drops to false after the first finished-state
     * adjustment, so the largest window is measured once at most per finished phase.
     */
    private var configApplied = true

    private fun adjustOrientation(configuration: Configuration) {
        val isFinished = viewModel.controller.stateFlow.value.isFinished

        // 仅在进入完成态后的首次调整、且不在多窗口模式时，取最大窗口较短边（dp）；其余情况为 null
        val maxSplitWidthDp: Int? = if (!isFinished || !configApplied ||
            isInMultiWindowMode || Build.VERSION.SDK_INT < 30) null else {
            // maximumWindowMetrics exists only from API 30, hence the SDK check above; for example
            // 1080 by 2400 px at density 2.625 gives 1080 / 2.625, truncated to 411 dp.
            val bounds = windowManager.maximumWindowMetrics.bounds
            val minSizePx = minOf(bounds.width(), bounds.height())
            (minSizePx / resources.displayMetrics.density).toInt()
        }

        val orientation: Int = computeOrientation(
            smallestScreenWidthDp = configuration.smallestScreenWidthDp,
            isFinished = isFinished,
            freeformMaxWidthDp = maxSplitWidthDp
        )
        // A finished call clears the flag, so later configuration changes pass null for the
        // freeform width.
        configApplied = !isFinished

        // Assigns only when the result differs, so the same orientation is never requested again.
        if (requestedOrientation != orientation) {
            requestedOrientation = orientation
        }
    }

    override fun attachBaseContext(newBase: Context) {
        // The base context is wrapped before super, so resources resolve with the night-mode
        // setting from the start.
        super.attachBaseContext(newBase.withNightMode())
    }

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // 未被分享回调消费的结果交给默认处理
        if (!SocialShareBridge.onActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        adjustOrientation(newConfig)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        SplashScreenController.attach(this)
        LaunchMonitor.recordActivityCreate()

        super.onCreate(savedInstanceState)

        firstDrawGate = FirstDrawGate(window.decorView)

        attachActivityHooks(this)

        // UNDISPATCHED starts collection inside onCreate, so the first value can set the
        // orientation before content is set; distinctUntilChanged reruns it only when isFinished
        // flips.
        lifecycleScope.launch(start = CoroutineStart.UNDISPATCHED) {
            viewModel.controller.stateFlow
                .map { it.isFinished }
                .distinctUntilChanged()
                .collect { adjustOrientation(resources.configuration) }
        }
        LaunchIntentHandler.handle(intent)
        SocialShareBridge.attachActivity(this)
        LaunchTracker.setColdAttribution(intent)
        handlePushIntent(intent)

        pendingLink = intent.getDataUriString()
        // Welcome mode needs a valid route that did not come from an in-app route; a null intent
        // with a valid link also counts.
        welcomeVisible = isValidRoute(pendingLink) && (intent == null || !intent.isInAppRoute())

        setupSystemBars()

        // Registered disabled, so back presses get the default handling unless the callback is
        // enabled.
        onBackPressedDispatcher.addCallback(this, enabled = false) {
            moveTaskToBack(true)
        }

        setContent {
            DeveloperInteractionHost {
                HappyShrimpTheme {
                    // The pending link is cleared only when the consumed route still matches it,
                    // so a newer link set by onNewIntent is not dropped.
                    LaunchSequence(
                        splashPlayerFactory = { viewModel.controller },
                        onLaunchReady = firstDrawGate::markDrawn,
                        initialRoute = pendingLink,
                        onConsumeInitialRoute = { consumed ->
                            if (pendingLink == consumed) pendingLink = null
                        },
                        onFinishLaunch = if (welcomeVisible) { { moveTaskToBack(true) } } else null,
                    )
                }
            }
        }

        LaunchMonitor.attachFirstFrameListener(this)
    }

    override fun onDestroy() {
        // Cancels the first-draw gate before the bridge detaches and the window goes away.
        firstDrawGate.cancel()
        SocialShareBridge.detachActivity(this)
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later reads of intent see the new one, not the launch
        // intent.
        setIntent(intent)
        LaunchTracker.setWarmAttribution(intent)
        LaunchIntentHandler.handle(intent)
        SocialShareBridge.attachActivity(this)
        handlePushIntent(intent)

        pendingLink = intent.getDataUriString()
        // Only ever turns welcome mode on; an in-app or invalid link leaves the earlier value in
        // place.
        if (isValidRoute(pendingLink) && !intent.isInAppRoute()) {
            welcomeVisible = true
        }
    }

    override fun onResume() {
        super.onResume()
        // Window flags, hooks and the share bridge are reapplied on every resume, not only at
        // creation.
        applyWindowFlags(this)
        attachActivityHooks(this)
        SocialShareBridge.attachActivity(this)
    }

    /**
     * 推送 notification_clicked 打点：从 intent 解析推送点击信息，解析不到则跳过。
     */
    private fun handlePushIntent(intent: Intent?) {
        // Returns without logging when the intent is null or holds no push-click data.
        val t = intent?.let { parseOpenTelemetry(it) } ?: return
        AppLogger.d("PushDelivery", "stage=notification_clicked, ${t.diagnosticFields}")
        TelemetryHub.track(
            AnalyticsEvents.pushClick(
                pushId = t.pushId,
                campaignId = t.campaignId,
                targetPage = t.targetPage,
                result = t.result,
            )
        )
    }

}
