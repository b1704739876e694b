/*
 * Builds the app's top-level Compose shell. Lifecycle events drive periodic update checks and
 * billing foreground calls, and the auth session becomes a login state that a guest-shell reducer
 * turns into one of three shells: a blank splash, the logged-out auth flow, or the ready app. Each
 * shell is keyed by an identity string and cross-faded, and a per-key map lets outgoing content
 * keep rendering its own shell. The logged-out flow keeps its own route back stack and runs
 * provider sign-ins in a coroutine behind a loading flag. Deactivated-account failures open a
 * reactivation dialog, and other failures become toasts through showAuthFailure.
 */
package app.navigation

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.zIndex
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import app.AppServices
import app.analytics.AemAnalytics
import app.analytics.AemPageTracking.TrackAemPage
import app.devicephone.SessionState
import app.errors.toStringResId
import app.notifications.ForegroundPushBannerHost
import app.orange.RemoteConfig
import app.resources.ResourceIds
import app.share.result.AppError
import app.share.result.Result2
import app.update.AppUpdateDialog
import app.update.AppUpdateManager
import auth.ui.AuthMethod
import auth.ui.LoggedOutMainScreen
import auth.ui.OtpLoginScreen
import auth.ui.SignInScreen
import auth.ui.SignUpScreen
import auth.ui.signInMethodFor
import dialog.HHConfirmDialog as ConfirmDialog
import dialog.ConsentKind as ConfirmDialogStyle
import dialog.HHToastPortal
import dialog.LocalToastController
import dialog.ToastController
import dialog.rememberHHToastController
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * A shared 220 ms cross-fade for the auth screen transitions; the receiver type lets it be used
 * directly inside a transitionSpec lambda.
 */
private val AnimatedContentTransitionScope<Route>.togetherWithFade: ContentTransform
    get() = fadeIn(animationSpec = tween(220)).togetherWith(fadeOut(animationSpec = tween(220)))

@Composable
fun HappyShrimpApp(
    showSplash: Boolean = true,
    enableGuestShell: Boolean = showSplash,
    content: (@Composable () -> Unit)? = null,
    onSessionExpired: () -> Unit = {},
    message: String? = null,
    onMessage: (String) -> Unit = {},
    onDismiss: (() -> Unit)? = null,
) {
    val context = LocalContext.current
    val toastController = rememberHHToastController()
    val appContext = context.applicationContext
    // Keyed on the application context, so a new manager is built only when that changes; the
    // effect below shuts down whichever manager is replaced or leaves composition.
    val appUpdateManager = remember(appContext) { AppUpdateManager(context.applicationContext) }
    // Unkeyed, so one bridge lives for the whole composition and is wired to the AppServices
    // billing callbacks.
    val billingSessionBridge = remember {
        BillingSessionBridge(
            AppServices::onBillingLoggedIn,
            AppServices::onBillingLoggedOut,
            AppServices::onBillingWillEnterForeground,
        )
    }
    DisposableEffect(appUpdateManager) {
        onDispose { appUpdateManager.shutdown() }
    }
    val lifecycleOwner = LocalLifecycleOwner.current
    // Seeded from the current lifecycle state, so a composition created after the owner is already
    // started begins active without waiting for ON_START.
    var appActive by remember {
        mutableStateOf(lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED))
    }
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                // The billing bridge hears only about ON_START; ON_STOP just clears the active
                // flag.
                Lifecycle.Event.ON_START -> {
                    appActive = true
                    billingSessionBridge.onStart()
                }

                Lifecycle.Event.ON_STOP -> appActive = false
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
    // Periodic update check while the app is in the foreground.
    LaunchedEffect(appActive, appUpdateManager) {
        // Because the effect is keyed on appActive, a stop cancels the running loop, and the next
        // start relaunches it with an immediate check.
        if (!appActive) return@LaunchedEffect
        while (isActive) {
            appUpdateManager.checkForUpdate()
            // 15 × 60 × 1000 = 900000 ms, so a foreground app checks every fifteen minutes.
            delay(15 * 60 * 1000L)
        }
    }
    val services = AppServices
    val sessionState by services.authRepository.sessionState.collectAsState()
    val sessionExpiry by services.flagListener.state.collectAsState()
    LaunchedEffect(sessionState, sessionExpiry, showSplash) {
        // Reads the repository's current value rather than the collected snapshot. Pending expiry
        // work is completed with true only when the splash is enabled and the session is granted.
        if (showSplash && services.authRepository.sessionState.value is SessionState.Granted) {
            sessionExpiry?.let { services.flagListener.completePending(it, true) }
        }
    }
    DisposableEffect(Unit) {
        // Runs once per composition; the returned handle is cancelled when the composable leaves
        // composition.
        val jobHandle = services.flagListener.newGeneration()
        onDispose { jobHandle.cancel() }
    }
    LaunchedEffect(sessionState) {
        // Pushes each distinct session state to billing, including Unknown and Denied.
        billingSessionBridge.publishSessionState(sessionState)
    }
    val loginState = when (sessionState) {
        SessionState.Unknown -> LoginState.Unknown
        SessionState.Denied -> LoginState.LoggedOut
        is SessionState.Granted -> LoginState.LoggedIn
    }
    val shellReducer = remember { GuestShellReducer() }
    var shellState by remember { mutableStateOf(GuestShellState()) }
    // Unknown passes defaultEnabled true. A settled state reuses the snapshot already held in the
    // shell state, and falls back to remote config (default true) only when there is none.
    LaunchedEffect(loginState) {
        if (loginState == LoginState.Unknown) {
            shellState = shellReducer.reduceSession(
                state = shellState,
                session = loginState,
                defaultEnabled = true,
            )
        } else {
            val snapshot = shellState.guestShellEnabledSnapshot
                ?: RemoteConfig.getBoolean("happyMusicAndroid", "enable_guest_app_shell", true)
            shellState = shellReducer.reduceSession(
                state = shellState,
                session = loginState,
                defaultEnabled = snapshot,
                bumpOnLogout = shellState.session == LoginState.LoggedIn &&
                    loginState == LoginState.LoggedOut &&
                    PendingFlag.INSTANCE.consumePending(),
            )
        }
    }
    val appShell = shellReducer.toAppShell(shellState)
    val guestTracker = remember { GuestGenerationTracker() }
    // Reports guest shell exposure once the same guest generation has stayed visible for a moment.
    LaunchedEffect(showSplash, shellState.session, shellState.shellGeneration) {
        val currentShell = shellReducer.toAppShell(shellState) as? AppShell.Ready ?: return@LaunchedEffect
        if (!showSplash || currentShell.accessMode != AccessLevel.Guest) return@LaunchedEffect
        val generation = currentShell.generation
        // Any change to splash, session or generation during this wait cancels the effect, so only
        // a shell that stays put for 300 ms can be reported.
        delay(300)
        // Re-reads shellState after the delay; the tracker has the final say on whether this
        // generation is recorded and the exposure sent.
        val settledShell = shellReducer.toAppShell(shellState) as? AppShell.Ready ?: return@LaunchedEffect
        if (
            settledShell.accessMode == AccessLevel.Guest &&
            settledShell.generation == generation &&
            guestTracker.recordGuestAccess(showSplash, settledShell.accessMode, generation, settledShell.generation)
        ) {
            AnalyticsTracker.track(GuestAuthAnalytics.appShellExposure())
        }
    }
    // Ready shells are keyed by generation, so a new generation gets a fresh content slot and a
    // cross-fade. For example, generation 3 gives "app-3", while Splash and LegacyAuth keep fixed
    // keys.
    val identity = when (appShell) {
        AppShell.Splash -> "splash"
        AppShell.LegacyAuth -> "legacy-auth"
        is AppShell.Ready -> "app-" + appShell.generation
    }
    // The shell last shown under each key, so outgoing content keeps rendering its own shell.
    val shellByKey = remember { mutableMapOf<String, AppShell>() }
    // Rewritten on every recomposition, so the current key always maps to the newest shell value.
    shellByKey[identity] = appShell
    LaunchedEffect(loginState) {
        if (loginState == LoginState.LoggedOut) {
            // Runs on each entry into LoggedOut, including a first session resolution of Denied.
            services.cancelPendingWork()
        }
    }
    var logoutQuota by remember { mutableStateOf(false) }
    var pendingGesture by remember { mutableStateOf<(() -> Unit)?>(null) }
    val dismissState = remember { mutableStateOf(false) }
    val pendingActionState = remember { mutableStateOf<PendingAction?>(null) }
    // dismissState and pendingActionState are passed below as state holders rather than values, so
    // the ready shell can both read and write them.
    LaunchedEffect(message) {
        if (message != null) {
            logoutQuota = false
        }
    }

    // Descendants such as LoggedOutShell pick up this controller instead of creating their own.
    CompositionLocalProvider(LocalToastController provides toastController) {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.TopStart,
        ) {
            AnimatedContent(
                targetState = identity,
                transitionSpec = { fadeIn(tween(260)) togetherWith fadeOut(tween(260)) },
                label = "session-shell",
            ) {
                // Falls back to the current shell if a key has no entry yet.
                when (val shell = shellByKey[it] ?: appShell) {
                    AppShell.Splash -> Box(modifier = Modifier.fillMaxSize())
                    AppShell.LegacyAuth -> LoggedOutShell()
                    is AppShell.Ready -> AnimatedContentLambda(
                        enableGuestShell, shell, onSessionExpired, appUpdateManager, showSplash, content,
                        message.orEmpty(), onMessage, { onDismiss?.invoke() }, dismissState, pendingActionState,
                    )(this, it)
                }
            }
            // The update dialog, push banner and toast portal exist only when the splash is
            // enabled; zIndex 100 keeps the banner above the shell content.
            if (showSplash) {
                AppUpdateDialog(
                    appUpdateManager,
                    {
                        toastController.show(context.getString(ResourceIds.appUpdateMessage))
                    },
                )
                ForegroundPushBannerHost(Modifier.align(Alignment.TopCenter).zIndex(100f))
                HHToastPortal(toastController)
            }
        }
    }
}

@Composable
fun LoggedOutShell(
    initialRoute: Route = Route.LoggedOutMain.INSTANCE,
    onBackClick: (() -> Unit)? = null,
    isLoading: Boolean = false,
) {
    val authRepository = AppServices.authRepository
    val startRoute = if (authRepository.loginOptions.otpOnly) Route.OtpLogin.INSTANCE else initialRoute
    val backStack = remember(startRoute) { mutableStateListOf(startRoute) }
    // True when a route can be popped or the caller supplied its own back action.
    val canGoBack = AuthBackPolicy.canGoBack(backStack.size, onBackClick != null)

    // Pops the top route when more than one remains. With a single route it defers to onBackClick,
    // and does nothing if that is null.
    fun navigateBack() {
        if (backStack.size > 1) {
            backStack.removeAt(backStack.lastIndex)
            return
        }
        onBackClick?.invoke()
    }

    // Enabled only when canGoBack, so otherwise system back passes through to outer handlers.
    BackHandler(canGoBack, ::navigateBack)

    // Derived from the top of the back stack, so it changes on every push, pop or replacement.
    val screenName = when (backStack.last()) {
        is Route.LoggedOutMain -> "AuthLanding"
        is Route.SignIn -> "SignIn"
        is Route.SignUp -> "SignUp"
        is Route.OtpLogin -> "OtpLogin"
    }
    // The OTP screen reports its own page view.
    if (screenName != "OtpLogin") {
        TrackAemPage(screenName)
    }
    // Provider buttons are mapped once per repository instance.
    val signInMethods = remember(authRepository) {
        authRepository.loginOptions.providers.map { signInMethodFor(it) }
    }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Uses the provided controller when there is one and otherwise remembers a local one.
    val toastController = LocalToastController.current ?: rememberHHToastController()
    var loading by remember { mutableStateOf(false) }
    // While set, the reactivation dialog is shown and auth method clicks are ignored.
    var pendingReactivation by remember { mutableStateOf<AppError.AccountDeactivated?>(null) }

    fun handleAuthFailure(error: AppError, messageRes: Int) {
        if (error is AppError.AccountDeactivated) {
            pendingReactivation = error
            return
        }
        showAuthFailure(toastController, context, messageRes, error)
    }

    fun onAuthMethodClick(method: AuthMethod) {
        // Blocks a second sign-in while one is running or a reactivation decision is pending.
        if (loading || pendingReactivation != null) return
        when (method) {
            // OTP just pushes its route; only Google and Apple start a network sign-in here.
            AuthMethod.Otp -> backStack.add(Route.OtpLogin.INSTANCE)
            AuthMethod.Google, AuthMethod.Apple -> {
                loading = true
                // Launched in the composition's scope, so leaving composition cancels the sign-in;
                // finally still clears loading.
                scope.launch {
                    try {
                        val result = if (method == AuthMethod.Google) {
                            authRepository.signInWithGoogle()
                        } else {
                            authRepository.signInWithApple()
                        }
                        // Only failures are handled here; the failure message is picked per
                        // provider.
                        if (result is Result2.Failure) {
                            handleAuthFailure(
                                result.error,
                                if (method == AuthMethod.Google) ResourceIds.googleSignInFailed else ResourceIds.appleSignInFailed,
                            )
                        }
                    } finally {
                        loading = false
                    }
                }
            }
        }
    }

    Box(modifier = Modifier.fillMaxSize()) {
        // Keyed on the top route, so each push or pop fades between screens. SignUp's callback
        // replaces the top entry with SignIn, so back from SignIn skips SignUp.
        AnimatedContent(
            targetState = backStack.last(),
            transitionSpec = { togetherWithFade },
            label = "auth-screen",
        ) { current ->
            when (current) {
                is Route.LoggedOutMain -> LoggedOutMainScreen(
                    onSignUp = { backStack.add(Route.SignUp.INSTANCE) },
                    onLogin = {
                        AemAnalytics.trackEvent(
                            "enter_login_page",
                            "CLK",
                            mapOf(
                                "c1" to "LoggedOutMain",
                                "c2" to "mainland",
                                "ext" to """{"from":"LoggedOutMain","flavor":"mainland"}""",
                            ),
                        )
                        backStack.add(Route.SignIn.INSTANCE)
                    },
                )

                is Route.SignIn -> SignInScreen(
                    signInMethods,
                    if (canGoBack) ::navigateBack else null,
                    loading || isLoading,
                    ::onAuthMethodClick,
                )

                is Route.SignUp -> SignUpScreen(
                    signInMethods,
                    { backStack[backStack.lastIndex] = Route.SignIn.INSTANCE },
                    ::onAuthMethodClick,
                )

                is Route.OtpLogin -> OtpLoginScreen(
                    if (canGoBack) ::navigateBack else null,
                    loading || isLoading,
                )

                else -> {
                    // Any route outside the four handled ones resets the stack to the landing
                    // screen.
                    backStack.clear()
                    backStack.add(Route.LoggedOutMain.INSTANCE)
                }
            }
        }
        // Shows the reactivation dialog for the deactivated error that was captured, including its
        // remaining-days count.
        pendingReactivation?.let { reactivation ->
            ConfirmDialog(
                context.getString(ResourceIds.reactivateTitle),
                context.getString(ResourceIds.reactivateMessage, reactivation.remainingDays),
                {
                    // Cleared before launching, so the dialog closes at once while loading keeps
                    // further clicks blocked.
                    pendingReactivation = null
                    loading = true
                    scope.launch {
                        try {
                            val result = authRepository.reactivate(reactivation)
                            if (result is Result2.Failure) {
                                // Reuses the dialog title as the toast prefix; a repeated
                                // AccountDeactivated failure reopens the dialog instead of
                                // toasting.
                                handleAuthFailure(result.error, ResourceIds.reactivateTitle)
                            }
                        } finally {
                            loading = false
                        }
                    }
                },
                { pendingReactivation = null },
                confirmText = context.getString(ResourceIds.reactivateConfirm),
                dismissText = context.getString(ResourceIds.cancel),
                fraction = 0.6f,
                kind = ConfirmDialogStyle.PrivacyConsent,
                confirmTag = "auth_reactivate_confirm",
                cancelTag = "auth_reactivate_cancel",
            )
        }
    }
}

// Failures cancelled by the user are not reported.
internal fun showAuthFailure(
    toastController: ToastController,
    context: Context,
    messageRes: Int,
    error: AppError,
) {
    // A validation failure on the "user" field returns without any toast.
    if (error is AppError.ValidationError && error.field == "user") {
        return
    }
    val detail = context.getString(error.toDisplayError().code.toStringResId())
    // The toast reads "<message text>: <error detail>", with the detail resolved from the error's
    // display code.
    toastController.show(context.getString(messageRes) + ": " + detail)
}
