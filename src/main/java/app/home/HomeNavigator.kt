/*
 * Keeps the home screen's current page and tab as Compose state and runs the side effects of
 * moving between them. Entering the create page stores a return context, with the prior page, the
 * pending now-playing and playlist flags and the profile's info, in pendingReturn. closeCreate
 * restores that context, while revealRootTab leaves create for a root page and drops it. Every
 * page change goes through switchScreen, so entering Mine always reloads user info and checks for
 * an update.
 */
package app.home

import app.comments.CommentPanelState
import app.comments.CommentScreenState
import app.comments.MessageCenterViewModel
import app.download.AppSettings
import app.download.ProfileController
import app.download.ProfileState
import app.download.SubscriptionHubViewModel
import app.generation.GenerationStore
import app.generation.describe
import app.generation.isEnabled
import app.generation.isShowPreview
import app.generation.keepMounted
import app.generation.leftViaRootTab
import app.home2.HomeController
import app.log.Logger
import app.playback.QueueState
import app.profile.PlayerViewModel
import app.profile2.Category
import app.profile2.CategoryDefaults
import app.profile2.PageState
import app.share2.ShareController
import app.update.AppUpdateManager
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class HomeNavigator internal constructor(
    private val scope: CoroutineScope,
    private val appUpdateManager: AppUpdateManager,
    private val createFlow: GenerationStore,
    private val playback: QueueState,
    private val playlist: CommentScreenState,
    private val messages: MessageCenterViewModel,
    private val settings: AppSettings,
    private val billing: SubscriptionHubViewModel,
    private val profile: ProfileState,
    private val profileCoordinator: ProfileController,
    private val comments: CommentPanelState,
    private val share: ShareController,
    private val feed: HomeController,
    private val isSongDetailVisible: () -> Boolean,
    private val prepareCreateDraft: () -> Unit,
    private val onCloseCreateOverlays: () -> Unit,
    private val onReleaseCreateDraft: () -> Unit
) {
    /**
     * Set only when openScreen enters Create from another page, and cleared by both ways out of
     * Create; while null, closeCreate returns to Home with both pending flags false.
     */
    private var pendingReturn: CreateReturnContext? = null
    var screenState by mutableStateOf(PageState.Home)
        private set
    /**
     * Changed only through selectTab, so the Explore reload rule always applies.
     */
    var tabState by mutableStateOf(CategoryDefaults.defaultTab())
        private set
    /**
     * Set from outside and only read here by hasOpenPanels.
     */
    var nowPlayingVisible by mutableStateOf(false)
    var composerVisible by mutableStateOf(false)

    /**
     * The refresh runs only on a change into Mine: Home to Mine loads user info and launches an
     * update check, Mine to Mine does neither.
     */
    private fun switchScreen(section: PageState) {
        val from = screenState
        val shouldRefreshProfile = from != PageState.Mine && section == PageState.Mine
        screenState = section
        if (shouldRefreshProfile) {
            profileCoordinator.loadUserInfo()
            scope.launch { appUpdateManager.checkForUpdate() }
        }
    }

    fun openScreen(section: PageState) {
        // The second check keeps a repeat open of Create from overwriting the stored context with
        // Create itself.
        if (section == PageState.Create && screenState != PageState.Create) {
            val enterReason = "entering_create"
            val prepareMode = "streaming_only"
            val resetDraft = "false"
            val from = screenState
            Logger.d("HHCreate", "lifecycle=nav.go $enterReason from=$from prepareCreateDraft=$prepareMode resetDraft=$resetDraft ${createFlow.describe()}")
            prepareCreateDraft()
            pendingReturn = CreateReturnContext(
                screen = screenState,
                showNowPlaying = playback.nowPlayingPending,
                showPlaylist = playlist.playlistPending,
                creationResult = profile.profileInfo
            )
            // The info was just saved in pendingReturn, so it can be put back when Create closes;
            // hasOpenPanels no longer counts it meanwhile.
            profile.profileInfo = null
        }
        switchScreen(section)
        // Reset on every call, not only when Create is entered.
        createFlow.isShowPreview = false
    }

    fun revealRootTab(section: PageState) {
        val destination = section
        // Only a move out of Create takes this path; any other move, including Create to Create,
        // goes to openScreen.
        if (screenState == PageState.Create && destination != PageState.Create) {
            // The store's isEnabled is true while the create entry shows, i.e. the composer is hidden.
            val composerHidden = createFlow.isEnabled
            val enteringNavForLog = "leaving_create"
            // With the composer still showing, the draft is reset when its page is disposed.
            val resetDraftLog = if (composerHidden) "now" else "deferred_until_page_dispose"
            Logger.d("HHCreate", "lifecycle=nav.revealRootTab $enteringNavForLog to=$destination composerWasShowing=${!composerHidden} resetDraft=$resetDraftLog ${createFlow.describe()}")
            onCloseCreateOverlays()
            createFlow.keepMounted = false
            // Unlike closeCreate, the stored page, pending flags and profile info are discarded,
            // not restored.
            pendingReturn = null
            createFlow.isShowPreview = false
            switchScreen(destination)
            createFlow.leftViaRootTab = true
            // The draft is released only while the composer is hidden.
            if (composerHidden) {
                onReleaseCreateDraft()
            }
            return
        }
        openScreen(destination)
    }

    /**
     * Explore is force-loaded only on a change into it; selecting Explore again does not reload.
     */
    fun selectTab(tab: Category) {
        val from = tabState
        val shouldRefreshExplore = from != Category.Explore && tab == Category.Explore
        tabState = tab
        if (shouldRefreshExplore) {
            feed.load(force = true)
        }
    }

    fun closeCreate(clearCreationPreview: Boolean = true) {
        // saved and fallbackScreen only feed the log line; restored below reads the same field
        // before it is cleared.
        val saved = pendingReturn
        val fallbackScreen = saved?.screen ?: PageState.Home
        val composerHidden = createFlow.isEnabled
        val resetDraftLog = if (composerHidden) "now" else "deferred_until_page_dispose"
        val stateBefore = createFlow.describe()
        Logger.d("HHCreate", "lifecycle=nav.closeCreate from=$screenState restoreTo=$fallbackScreen composerWasShowing=${!composerHidden} resetDraft=$resetDraftLog $stateBefore")
        onCloseCreateOverlays()
        createFlow.keepMounted = false
        val restored = pendingReturn
        pendingReturn = null
        val restoredScreen = restored?.screen ?: PageState.Home
        // Restoring Mine counts as entering it, so user info reloads and the update check runs.
        switchScreen(restoredScreen)
        // With false, whatever profile info is set at this point stays; with the default true, the
        // info saved on entry comes back, which may be null.
        if (clearCreationPreview) {
            profile.profileInfo = restored?.creationResult
        }
        // The == true turns a missing context into false, so both panels stay closed when nothing
        // was saved.
        playback.nowPlayingPending = restored?.showNowPlaying == true
        playlist.playlistPending = restored?.showPlaylist == true
        createFlow.isShowPreview = false
        if (composerHidden) {
            onReleaseCreateDraft()
        }
        Logger.d("HHCreate", "lifecycle=nav.closeCreate.after screen=$screenState ${createFlow.describe()}")
    }

    /**
     * True if any of eleven sources shows something; isSongDetailVisible is called only when all
     * the others are false.
     */
    fun hasOpenPanels(): Boolean {
        return nowPlayingVisible ||
            profile.queuedSong != null ||
            profile.profileInfo != null ||
            playlist.playlistPending ||
            composerVisible ||
            messages.commentPanelPending ||
            settings.notificationSettingsPending ||
            billing.hasActiveCategory ||
            settings.appearanceSettingsPending ||
            settings.touchSettingsPending ||
            isSongDetailVisible()
    }
}

// State saved on entering the create screen and restored when it is closed.
private data class CreateReturnContext(
    val screen: PageState,
    val showNowPlaying: Boolean,
    val showPlaylist: Boolean,
    val creationResult: PlayerViewModel?
)
