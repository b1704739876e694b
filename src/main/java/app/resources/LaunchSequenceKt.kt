/*
 * Runs the app's launch screen in Compose, stacking a splash screen, a privacy consent dialog and
 * the main app UI in one Box. A SplashPlayer is created once, and its state flow, the saved
 * consent flag and the application's post-consent ready state together decide which layers are
 * drawn. Lifecycle resume and pause events are forwarded to the player. Launch timing is recorded
 * from the first resumed frame and sent once, when the splash finishes. Agreeing in the dialog
 * grants consent, hands the activity intent to LaunchIntentHandler and lets the main UI compose;
 * the top-level helpers read intent flags and check routes.
 */
package app.resources

import android.content.Intent
import android.os.SystemClock
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.fenridor.music.android.HappyShrimpApplication
import app.device2.ConsentStore
import intents.LaunchIntentHandler
import kotlinx.coroutines.flow.first
import app.links.LinkHandler
import app.log.AppLogger
import app.navigation.DeepLinkRouter
import app.navigation.HappyShrimpApp
import privacy.PrivacyConsentDialog
import launch.LaunchRouter
import app.share.api.SocialShareBridge
import app.splash.LaunchSplashScreen
import app.splash.RegionConfig
import app.splash.SplashPlayer
import app.analytics2.AnalyticsEvents
import app.analytics2.TelemetryHub
import app.analytics.LaunchTracker
import app.analytics.PageTracker
import kotlin.math.max

/**
 * Returns false when the extra is absent.
 */
internal fun Intent.isInAppRoute(): Boolean = getBooleanExtra("com.fenridor.music.extra.IN_APP_ROUTE", false)

/**
 * Yields the data URI text only when LinkHandler.shouldHandle rejects it; a null intent, null data
 * or a URI that LinkHandler takes all give null.
 */
internal fun Intent?.getDataUriString(): String? = this?.data
    ?.takeIf { !LinkHandler.shouldHandle(it) }
    ?.toString()

/**
 * Passes null straight through to DeepLinkRouter.isSupportedLink.
 */
internal fun isValidRoute(route: String?): Boolean {
    return DeepLinkRouter.isSupportedLink(route)
}

@Composable
internal fun LaunchSequence(
    splashPlayerFactory: () -> SplashPlayer,
    onLaunchReady: () -> Unit,
    initialRoute: String?,
    onConsumeInitialRoute: (String) -> Unit,
    onFinishLaunch: (() -> Unit)?,
) {
    val activity = LocalActivity.current as? ComponentActivity
    val app = activity?.application as HappyShrimpApplication
    val appReady by app.postConsentReadyState.collectAsState()
    // Starts accepted when RegionConfig is disabled or ConsentStore already records consent;
    // rememberSaveable keeps the flag across activity recreation.
    var consentAccepted by rememberSaveable {
        mutableStateOf(!RegionConfig().isEnabled || ConsentStore.isConsented())
    }
    val splashPlayer = remember { splashPlayerFactory() }
    // Saved snapshot of consent at first composition, so a later grant does not change it; only
    // launches that began with consent record a start time, and so only they emit show and finish
    // timing.
    val consentAcceptedAtStart = rememberSaveable { consentAccepted }
    val splashState by splashPlayer.stateFlow.collectAsState()
    var rootPrepared by remember { mutableStateOf(false) }
    val lifecycleOwner = LocalLifecycleOwner.current
    // Identity token shared by onResume, onPause, detach and LaunchSplashScreen's ownerToken;
    // remember keeps the same object for the whole composition.
    val splashScreenArgument = remember { Any() }
    // Null means the timer has not started; saving it stops recreation from restarting the
    // measurement.
    var launchStartedAtElapsedRealtime by rememberSaveable { mutableStateOf<Long?>(null) }
    // Saved so the finish telemetry and page view fire once per launch, even across recreation.
    var fadeOutDispatched by rememberSaveable { mutableStateOf(false) }
    val splashActive = splashState.isAnimating || splashState.isLoading || splashState.isWaiting
    // The null check on the start time keeps a rerun of this effect from recording a second start.
    LaunchedEffect(splashActive, splashState.isFinished, lifecycleOwner) {
        if (consentAcceptedAtStart && splashActive && !splashState.isFinished &&
            launchStartedAtElapsedRealtime == null
        ) {
            // The launch timer starts only once the screen is actually resumed.
            lifecycleOwner.lifecycle.currentStateFlow.first { it.isAtLeast(Lifecycle.State.RESUMED) }
            launchStartedAtElapsedRealtime = SystemClock.elapsedRealtime()
            TelemetryHub.track(
                AnalyticsEvents.trackSplashShow("default_launch"),
            )
        }
    }
    val launchRouter = remember { LaunchRouter({}) }
    DisposableEffect(splashPlayer, lifecycleOwner) {
        splashPlayer.start()
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> splashPlayer.onResume(splashScreenArgument)
                Lifecycle.Event.ON_PAUSE -> splashPlayer.onPause(splashScreenArgument)
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        if (lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            splashPlayer.onResume(splashScreenArgument)
        }
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            // The second argument is true only when the activity is finishing, and false during
            // recreation or when there is no activity.
            splashPlayer.detach(splashScreenArgument, activity?.isFinishing == true)
        }
    }
    // Called from the dialog's agree button; consentAccepted is set last, so the main UI and the
    // completion effect open only after the other steps have run.
    val runRegisteredLaunchActions = {
        ConsentStore.grantConsent()
        splashPlayer.onConsentGranted()
        LaunchIntentHandler.handle(activity?.intent)
        activity?.let(SocialShareBridge::attachActivity)
        consentAccepted = true
    }
    LaunchedEffect(splashState.isFinished, consentAccepted, appReady) {
        if (consentAccepted && appReady) {
            // Reruns whenever a key changes while both gates are open; a null completion routes
            // nothing.
            splashPlayer.consumeCompletion()?.let(launchRouter::route)
            if (splashState.isFinished && !fadeOutDispatched) {
                fadeOutDispatched = true
                // Example: a start at 1000 ms and an end at 2500 ms sends 1500; max clamps the
                // value at 0.
                launchStartedAtElapsedRealtime?.let { startedAt ->
                    TelemetryHub.track(
                        AnalyticsEvents.splashFinish(
                            "default_launch",
                            max(SystemClock.elapsedRealtime() - startedAt, 0L),
                            false,
                        ),
                    )
                }
                // Falls back to "unknown" when there is no current page context.
                LaunchTracker.trackPageView(PageTracker.currentContext?.pageName ?: "unknown")
            }
        }
    }
    if (splashState.isFinished && consentAccepted && appReady) {
        // SideEffect runs after every composition in which all three conditions hold, so
        // onLaunchReady can be called more than once.
        SideEffect(onLaunchReady)
    }
    Box(Modifier.fillMaxSize()) {
        if (consentAccepted && appReady) {
            Box(
                Modifier.fillMaxSize().then(
                    if (!splashState.isFinished) Modifier.clearAndSetSemantics { } else Modifier,
                ),
            ) {
                // The overlay is passed only when showsOverlay is set; the second argument to
                // HappyShrimpApp is then true even before the splash finishes.
                val splashOverlay: (@Composable () -> Unit)? = if (splashState.showsOverlay) {
                    {
                        LaunchSplashScreen(
                            controller = splashPlayer,
                            state = splashState,
                            ownerToken = splashScreenArgument,
                        )
                    }
                } else {
                    null
                }
                HappyShrimpApp(
                    splashState.isFinished,
                    splashState.isFinished || splashState.showsOverlay,
                    splashOverlay,
                    {
                        // The guard means the state write and the log happen once; rootPrepared
                        // later enables the standalone splash.
                        if (!rootPrepared) {
                            rootPrepared = true
                            AppLogger.d("LaunchSplash", "stage=root_prepared")
                        }
                    },
                    initialRoute,
                    onConsumeInitialRoute,
                    onFinishLaunch,
                )
            }
        }
        // Drawn after the main UI in the Box, so it sits on top whenever any gate is closed; it
        // also stays beneath the consent dialog.
        if (!splashState.isFinished || !consentAccepted || !appReady) {
            // Without consent the main UI never composes, so rootPrepared stays false and this
            // splash stays disabled.
            LaunchSplashScreen(
                controller = splashPlayer,
                // Keeps the splash fully opaque while the app is still getting ready.
                state = if (!appReady && consentAccepted) splashState.copy(opacity = 1f) else splashState,
                ownerToken = splashScreenArgument,
                enabled = rootPrepared,
                onFinished = onLaunchReady,
            )
        }
        // Shown only after the splash finishes; exiting finishes the activity and removes its
        // task.
        if (splashState.isFinished && !consentAccepted) {
            PrivacyConsentDialog(
                onAgree = runRegisteredLaunchActions,
                onExit = { activity?.finishAndRemoveTask() },
            )
        }
    }
}
