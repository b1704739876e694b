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
import androidx.lifecycle.Lifecycle
import app.comments.CommentManager
import app.comments.CommentPanelState
import app.comments.CommentScreenState
import app.comments.PanelController
import app.comments.PlaybackController as PlaylistPlaybackController
import app.generation.LyricsEditor
import app.generation.RequestResolver
import app.generation.StagedModelManager
import app.generation.Submitter
import app.generation.UiState
import app.home2.HomeController
import app.home2.HomeRecommendation
import app.home2.PlayerUiState
import app.home2.RecommendationStarter
import app.home2.Song
import app.playback.PlaybackController
import app.playback.QueueController
import app.playback.QueueState2
import app.share2.ShareController
import app.share2.ShareSongSnapshot
import dialog.ToastController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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
    @get:JvmName("userStore")
    val userStore: ProfileState = ProfileState.create(context)

    fun getUserStore(): ProfileState = userStore

    /** The selected bottom tab's page, Home's sub-tab, the Mine menu and the bottom panel. */
    @get:JvmName("navigationState")
    val navigationState = NavigationState {
        profileEditor.loadUserInfo()
        scope.launch { appUpdateManager.checkForUpdate() }
    }

    fun getNavigationState(): NavigationState = navigationState

    /** The playing queue and song as the mini player draws them. */
    val nowPlaying = PlaybackQueue(scope)

    /** The home feed's queue-sheet state. */
    @get:JvmName("homeFeedState")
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

    /** Whether the shell's screen is attached and resumed, as its lifecycle last reported. */
    internal var isAttached = false
    internal var isResumed = false

    /** The home page: its feed of songs, rank banners, tags, templates and explore lists. */
    @get:JvmName("playlistStore")
    val playlistStore = HomeController(context, scope, ShellDefaultImageProvider(this))

    fun getPlaylistStore(): HomeController = playlistStore

    /** True while the home feed is shown: the shell resumed on Home's Feed sub-tab. */
    private val isFeedVisible = { isResumed && navigationState.page == PageState.Home && navigationState.subTab == Category.Feed }

    /** Starts the home feed at a song's highlight, while the feed is shown. */
    private val recommendationStarter = RecommendationStarter(
        scope = scope,
        player = AppServices.instance.playbackController,
        content = AppServices.instance.contentPrefetcher,
        isVisible = isFeedVisible,
        selectedId = { homeFeedState.selected?.songId },
    )

    /** Playback of the home feed and the other song lists, and the mini player's and queue sheet's state. */
    val playbackQueue = PlaybackController(scope, homeFeedState, homeFeedRoute, ShellHostCallbacks(this), recommendationStarter)

    /**
     * The home feed's recommendations (the Feed pager's songs, playlistStore.feedSongs): a settled
     * page plays from the home-feed queue, a pull refreshes them. Home playback starts once both
     * they and the home page are loaded.
     */
    val homeRecommendation = HomeRecommendation(
        context = context,
        scope = scope,
        state = PlayerUiState(),
        feed = playlistStore,
        playback = homeFeedState,
        localized = { resId, arg -> getStringResource(resId, arg) },
        seedInteractions = { songs -> songActionController.updateSongStates(songs) },
        onInitialResolved = { if (playlistStore.homeLoaded) playbackQueue.bootstrapPlayback() },
        navigateToFeed = { navigationState.select(Category.Feed) },
        isFeedVisible = isFeedVisible,
        highlightStart = recommendationStarter,
    )

    /** The song-detail player's queue; open while its state is loading. */
    @get:JvmName("playlistRepository")
    val playlistRepository = QueueController(QueueState2(), homeFeedState, playbackQueue, homeFeedRoute)

    fun getPlaylistRepository(): QueueController = playlistRepository

    /** The opened playlist page and its paged songs. */
    internal val createSession = PlaylistPlaybackController(context, scope, CommentScreenState(), ShellPlaylistFlow(this))

    /** Sharing: the share sheet, its channels, and a share deferred until sign-in. */
    @get:JvmName("eventFlow")
    internal val eventFlow = ShareController(
        context = context,
        scope = scope,
        feedSongAt = { index -> playlistStore.feedSongs.getOrNull(index)?.toShareSnapshot() },
        externalNowPlaying = { homeFeedState.pendingItem?.toShareSnapshot() },
        nowPlayingIndex = { homeFeedState.index },
        currentArtist = { (homeFeedState.pendingItem ?: playlistStore.feedSongs.getOrNull(homeFeedState.index))?.artist },
        toast = { message -> showToast(message) },
        localized = { resId, args -> getStringResource(resId, *args) },
        requireAuthenticated = ::requireAuthenticated,
        onShareLinkReady = { songId -> updateFeedSong(songId) { it.copy(shareCount = (it.shareCount ?: 0) + 1) } },
    )

    internal val shareController: ShareController
        get() = eventFlow

    internal fun getEventFlow(): ShareController = eventFlow

    /** The report panel for a comment or song, opened only when signed in. */
    internal val feedActions = PanelController(::requireAuthenticated)

    /** The comment panel of the song whose thread is open. */
    internal val appActions = CommentManager(context, scope, CommentPanelState(), ShellCommentHost(this))

    /** The model versions an entitled account may pick (the composer's version panel). */
    internal val models = StagedModelManager(context, scope, createFlow) { currentUserId() }

    /** Quotes the create flow's price and checks the account before a generation is submitted. */
    internal val submitter = Submitter(
        scope = scope,
        state = createFlow,
        billing = sessionHandler,
        models = models,
        submissionGate = RequestResolver(),
        host = ShellStringProvider(this),
    )

    /** The lyrics sheet's state: whether it is shown, its dialogs and its text history. */
    val lyricsSheet = UiState()

    /** The lyrics sheet of the create flow. */
    internal val trackStore = LyricsEditor(
        scope = scope,
        state = lyricsSheet,
        create = createFlow,
        loadGenerationPrice = { submitter.submit() },
        localized = { resId, count -> if (count == null) getStringResource(resId) else getStringResource(resId, count) },
        toast = { message -> showToast(message) },
        commitDraftLyrics = { lyrics -> draftComposer.setLyrics(lyrics.orEmpty()) },
        requireAuthenticated = ::requireAuthenticated,
    )

    /** Page-view tracking of the pages the shell opens by itself. */
    @get:JvmName("streamRepository")
    val streamRepository = ShellPageTracker()

    fun getStreamRepository(): ShellPageTracker = streamRepository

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

    /** Opens the composer for a page's create request; false when the composer is busy. */
    fun submitCreateRequest(request: app.deeplink.HHCreateOpenRequest): Boolean = deepLinks.submitRequest(request)

    fun showToast(message: String) {
        toastController.show(message)
    }

    fun toast(message: String) {
        toastController.show(message = message)
    }

    fun getStringResource(resId: Int, vararg args: Any): String =
        if (args.isEmpty()) context.getString(resId) else context.getString(resId, *args)

    /** The access mode the sign-in gate was last bound with. */
    internal fun currentAccessMode(): AccessLevel = accessMode

    /** The signed-in user's id, or null without a session. */
    internal fun currentUserId(): String? =
        (AppServices.instance.authRepository.sessionState.value as? SessionState.Granted)?.session?.userId

    /**
     * True when signed in. Otherwise sign-in is requested for an action that is replayed once the
     * user has signed in, and false is returned.
     */
    internal fun requireAuthenticated(): Boolean {
        if (accessMode == AccessLevel.Authenticated) return true
        onAccessRequired(pendingProtectedAction(System.nanoTime(), resumable = true))
        return false
    }

    /** Rewrites the home lists' copies of the song with this id. */
    internal fun updateFeedSong(songId: String, update: (Song) -> Song) {
        playlistStore.items = playlistStore.items.map { if (it.songId == songId) update(it) else it }
        playlistStore.exploreItems.replaceAll { if (it.songId == songId) update(it) else it }
    }

    /** The shell's screen reached [state] of its lifecycle. */
    internal fun onLifecycleChanged(state: Lifecycle.State) {
        val wasAttached = isAttached
        isAttached = state.isAtLeast(Lifecycle.State.CREATED)
        isResumed = state.isAtLeast(Lifecycle.State.RESUMED)
        if (isAttached && !wasAttached) {
            // Once attached, the player's state is mirrored, progress is saved, and the home page and
            // its feed's recommendations load (once).
            playbackQueue.startObservers()
            playbackQueue.startProgressSync()
            homeRecommendation.observe()
            homeRecommendation.load()
        }
        if (isResumed && playlistStore.homeLoaded && playlistStore.isFeedLoaded) playbackQueue.bootstrapPlayback()
    }

    /** Releases what the shell holds when its screen goes away: playback jobs, covers and open lists. */
    fun releaseResources() {
        isAttached = false
        isResumed = false
        playbackQueue.release()
        recommendationStarter.cancelPending()
        playlistStore.clearAll()
        createSession.stopAndRelease()
        trackStore.resetAll()
    }

    private fun Song.toShareSnapshot() = ShareSongSnapshot(
        songId = songId,
        title = title,
        coverUrl = coverUrl,
        audioUrl = audioUrl,
        artist = artist,
        durationMs = durationMs,
    )

    // --- members added by area helpers ---
    // (h9) likes, dislikes and interaction summaries of single songs (song detail, playlist song sheets); lazy, as songInteractions is declared below
    internal val songActionController by lazy { app.comments.SongActionController(scope, songInteractions, ShellSongActionHost(this)) }
    // (h5) the feed's and playlist pages' song lists (play all, shuffle, open a song), the feed's highlight start, Explore's hit-music list
    internal val feedController = app.playback.FeedController(playlistStore, createSession.getState(), createSession, homeFeedState, playbackQueue, ShellImageProvider(this))
    internal fun cancelPendingHighlightStart() = recommendationStarter.cancelPending()
    val exploreState = ExplorePageState()
    // (h2) settings, create flow, generations and the Mine page's controllers; their hosts are in Shell*.kt
    internal val replayStore = app.download.SettingsPresenter(scope, app.download.AppSettings(), appUpdateManager, ShellSettingsHost(this))
    val draftComposer = app.generation.DraftComposer(scope, createFlow, app.generation.AccountRefreshCoordinator(scope, app.generation.DataSourceProxy.INSTANCE) { app.generation.InspirationFetchContext(createFlow.isInstrumental(), createFlow.getPrompt().isNotBlank(), createFlow.getLyrics().isNotBlank()) }, ShellScreenView(this), currentUserId = ::currentUserId)
    val songCreation = app.generation.SongCreationController(scope, createFlow, draftComposer, draftComposer.host)
    val libraryStore = app.generation.GenerationQueue(scope, generation, music.create.GenerationSubmitModePreferences(app.storage.PreferenceStore(context).store("happyshrimp.generation.modes")), ShellSettingsView(this))
    internal val generator = app.generation.GenerationController(scope, createFlow, generation, libraryStore, sessionHandler, app.generation.RequestResolver(), ShellEditorView(this))
    internal fun requestAccess(action: PendingAction) = onAccessRequired(action)
    internal fun replayUnauthorized(token: Long) = onReplayUnauthorized(token)
    val profileEditor = app.download.ProfileController(scope, userStore, ShellProfileHost(this))
    val songInteractions = app.comments.InteractionStore()
    val playlistRouter = app.download.ProfileWorkCoordinator(context, scope, userStore, libraryStore, songInteractions, app.comments.PlaylistToggler(scope, songInteractions, userStore, ShellLoginActionMapper(this)), homeFeedState, playbackQueue, homeFeedRoute, ShellProfileHost(this))
    val incomeStore = app.download.PlayerHolder()
    internal val syncRepository = app.settings.AccountDeactivation(scope, sessionHandler, incomeStore, userStore, songInteractions, appActions.state, priceStore, generation, libraryStore, homeFeedState, playlistStore, replayStore, { currentUserId().orEmpty() }, { navigationState.navigateTo(PageState.Home) }, { getStringResource(it) }, ::toast)

    init {
        // What blocked users own leaves the shell's lists (AppStateSync, which nothing started).
        startStateSync(scope)
    }

}
