package app.profile2

import android.content.Context
import app.AppServices
import app.comments.MessageCenterViewModel
import app.devicephone.SessionState
import app.download.ProfileState
import app.download.SubscriptionHubViewModel
import app.deeplink.Intent2
import app.generation.GenerationStore
import app.generation.GenerationTracker
import app.navigation.AccessLevel
import app.navigation.PendingAction
import app.playback.QueueState
import app.playback.SongStateManager
import app.resources.ResourceIds
import app.update.AppUpdateManager
import dialog.ToastController
import kotlinx.coroutines.CoroutineScope

/**
 * State holder of the signed-in (and guest) shell, made by rememberAuthenticatedAppState. It
 * lives as long as its composition scope; the application context outlives the activity.
 */
class AppShell(
    val scope: CoroutineScope,
    val context: Context,
    val appUpdateManager: AppUpdateManager,
    val toastController: ToastController,
    val debugMode: Boolean,
) {
    /** The Mine page's profile, tabs and song lists. */
    val userStore: ProfileState = ProfileState.create(context)

    fun getUserStore(): ProfileState = userStore

    /** The selected bottom tab's page, Home's sub-tab, the Mine menu and the bottom panel. */
    val navigationState = NavigationState()

    fun getNavigationState(): NavigationState = navigationState

    /** The playing queue and song as the mini player shows them, and the queue sheet. */
    val playbackQueue = PlaybackQueue(scope)

    /** The home feed's queue-sheet state. */
    val homeFeedState = QueueState()

    fun getHomeFeedState(): QueueState = homeFeedState

    /** The lyrics and per-song state of the home feed's songs. */
    val homeFeedRoute = SongStateManager(scope, homeFeedState)

    /** The user's generations; its queue timer drives the "generation started" bubble. */
    internal val generation = GenerationTracker(scope)

    /** The create flow's draft: prompt, lyrics, style and whether a draft is still being saved. */
    val createFlow = GenerationStore(context.getString(ResourceIds.defaultStyle))

    /** True while a draft of the create flow is being saved (its pending-save flag is set). */
    val isDraftPending: Boolean
        get() = createFlow.isPendingSave()

    val createNavigator = CreateNavigator(navigationState)

    /** The message centre: whether it is open above the shell, and the inbox it shows. */
    val priceStore = MessageCenterViewModel(AppServices.instance.favoritesRepository)

    /** The membership and credits hub: the current plan and the open purchase tab. */
    internal val sessionHandler = SubscriptionHubViewModel(
        scope = scope,
        currentUserId = {
            (AppServices.instance.authRepository.sessionState.value as? SessionState.Granted)?.session?.userId.orEmpty()
        },
        toast = { message -> showToast(message) },
        localized = { resId, args -> context.getString(resId, *args) },
    )

    /** Opens the in-app destinations of deep links. */
    private val deepLinks = DeepLinkHandler(context, this)

    /** The access mode and the sign-in gate's callbacks, as AuthenticatedPresenter last bound them. */
    private var accessMode: AccessLevel = AccessLevel.Guest
    private var onAccessRequired: (PendingAction) -> Unit = {}
    private var onReplayUnauthorized: (Long) -> Unit = {}
    private var onSessionUnauthorized: (Long) -> Unit = {}
    private var guestAwareRoute: (String, Boolean) -> Boolean = { _, _ -> false }

    /**
     * Binds the sign-in gate: requests that need a session go to onAccessRequired, a replayed
     * action or a request refused as unauthorized reports its token, and routes are opened
     * through guestAwareRoute. Rebinding replaces the previous callbacks.
     */
    fun bindAccessRequirements(
        accessMode: AccessLevel,
        onAccessRequired: (PendingAction) -> Unit,
        onReplayUnauthorized: (Long) -> Unit,
        onSessionUnauthorized: (Long) -> Unit,
        guestAwareRoute: (String, Boolean) -> Boolean,
    ) {
        this.accessMode = accessMode
        this.onAccessRequired = onAccessRequired
        this.onReplayUnauthorized = onReplayUnauthorized
        this.onSessionUnauthorized = onSessionUnauthorized
        this.guestAwareRoute = guestAwareRoute
    }

    /**
     * Opens a route through the sign-in gate: a protected route waits for sign-in. False when the
     * route is not supported.
     */
    fun invokeGuestAwareRoute(uri: String, explicitAuthenticationRequest: Boolean = false): Boolean =
        guestAwareRoute(uri, explicitAuthenticationRequest)

    /** The session was refused by the server: access drops to guest and sign-in is offered. */
    fun recoverFromUnauthorized() {
        // A fresh token per refusal, as for every other gate request.
        onSessionUnauthorized(System.nanoTime())
    }

    /** Dispatches a parsed deep link to its in-app destination; false when it has none. */
    fun handleRoute(intent: Intent2): Boolean = deepLinks.handleIntent(intent)

    fun showToast(message: String) {
        toastController.show(message)
    }

    fun toast(message: String) {
        toastController.show(message = message)
    }

    fun getStringResource(resId: Int, vararg args: Any): String =
        if (args.isEmpty()) context.getString(resId) else context.getString(resId, *args)
}
