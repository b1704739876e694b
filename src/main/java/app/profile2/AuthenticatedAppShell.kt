package app.profile2

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import app.config.FeatureFlags
import app.comments.CommunityCommentReportSheet
import app.comments.PanelSheetChecks
import app.community.comments.AppCommentsSheet
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalClipboardManager
import app.design.LayoutDefaults
import app.home2.Song
import app.navigation.AccessLevel
import app.navigation.GuestAccessIntent
import app.navigation.PendingAction
import app.profile.ProfileBatch
import app.player.ui.AppPlaybackQueueSheet
import app.profile.ui.AppCreditsDetailPanel
import app.profile.ui.AppCreditsPurchasePanel
import app.profile.ui.ProfileSettingsScreen
import app.profile.ui.SongDownloadSheet
import app.resources.ResourceIds
import app.update.AppUpdateManager
import community.ReportTarget
import community.ReportTarget2
import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.hazeSource
import dialog.LocalToastController
import dialog.rememberHHToastController

/**
 * The signed-in (and guest) shell: the page of the selected bottom tab (TabContent), the mini
 * player above the tab bar, the tab bar, the sign-in page while the guest gate asks for it, and
 * the shell's back handlers. The pending sign-in request is reported to the caller.
 */
@Composable
fun AuthenticatedAppShell(
    modifier: Modifier,
    appUpdateManager: AppUpdateManager,
    showTitle: Boolean,
    accessMode: AccessLevel,
    legacyAuth: Boolean,
    headerContent: (@Composable () -> Unit)?,
    isGuest: Boolean,
    title: String?,
    onNavigate: (String) -> Unit,
    onSignOut: () -> Unit,
    onBack: () -> Unit,
    onPendingAction: (PendingAction) -> Unit,
) {
    val toastController = LocalToastController.current ?: rememberHHToastController()
    val app = rememberAuthenticatedAppState(appUpdateManager, toastController)
    // Only a guest without a session is offered the startup sign-in.
    val presenter = rememberAuthenticatedAccessCoordinator(app, accessMode, debugMode = isGuest)
    val access = presenter.state
    LaunchedEffect(access.pendingAuthentication) {
        access.pendingAuthentication?.let(onPendingAction)
    }
    // The launch's initial route (a deep link, given once the splash has finished) opens through
    // the sign-in gate, then is reported as consumed.
    LaunchedEffect(title) {
        val route = title?.takeIf { it.isNotEmpty() } ?: return@LaunchedEffect
        app.invokeGuestAwareRoute(route)
        onNavigate(route)
    }

    val hazeState = remember { HazeState() }
    val batches = remember { mutableSetOf<ProfileBatch>() }
    val overlayActive = remember { mutableStateOf(false) }
    val menuVisible = remember { mutableStateOf(false) }
    val loading = remember { mutableStateOf(false) }
    val bannerData: MutableState<ProfileBatch?> = remember { mutableStateOf(null) }
    val sheetDismissed = remember { mutableStateOf(false) }
    val contactOpen = remember { mutableStateOf(false) }
    // The shell's clean-up when it leaves the composition (a sign-out builds a new shell).
    DisposableEffect(app) { ShellDisposer(app, batches, toastController, sheetDismissed, bannerData) }

    BoxWithConstraints(modifier = modifier.fillMaxSize()) {
        val dualPane = LayoutDefaults.computePanes(maxWidth.value, maxHeight.value)
        val tabContent = TabContent(
            appShell = app,
            isCompact = dualPane.isSinglePane(),
            showMenuEnabled = showTitle,
            guestAccess = access,
            bottomInset = bottomBarHeight.value,
            bannerVisible = overlayActive.value,
            dualPane = dualPane,
            hasBanner = bannerData.value != null,
            batches = batches,
            firstFlag = overlayActive,
            secondFlag = menuVisible,
            loading = loading,
            bannerData = bannerData,
            sheetDismissed = sheetDismissed,
        )
        Box(modifier = Modifier.fillMaxSize().hazeSource(hazeState)) {
            AnimatedContent(
                targetState = app.navigationState.screen,
                transitionSpec = { fadeIn(tween(220)) togetherWith fadeOut(tween(220)) },
                label = "authenticated-root-page",
            ) { page ->
                tabContent.renderScreen(this, page)
            }
        }
        headerContent?.invoke()
        FadingAuthenticatedMinibar(
            visible = !overlayActive.value,
            app = app,
            hazeState = hazeState,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = bottomBarHeight),
        )
        AuthenticatedTabBar(
            app = app,
            accessMode = access.accessMode,
            onCreateAuthenticationRequested = { token ->
                presenter.dispatch(GuestAccessIntent.RequestProtectedAction(token))
            },
            onProfileRequested = { token -> presenter.dispatch(GuestAccessIntent.OpenProfile(token)) },
            modifier = Modifier.align(Alignment.BottomCenter),
            hideTabs = menuVisible.value,
        )
        // A playlist opened from its card, the now-playing page (shown while its queue has songs: the
        // mini player fills it) with its "more" and share sheets, and the queue sheet, above the tabs.
        if (app.createSession.getState().selectedReply != null) AppPlaylistScreen(app)
        val moreSong = remember { mutableStateOf<Song?>(null) }
        // Composed only while shown, so that its back handler leaves back to the pages below otherwise.
        if (app.playlistRepository.state.entries.isNotEmpty()) NowPlayingLambda(app, FeatureFlags.instance, moreSong)()
        moreSong.value?.let { song ->
            val likes = song.songId?.let { app.songInteractions.likeCounts[it] } ?: 0
            SongActionSheet(app, song, { moreSong.value = null }, onPlayNext = null, likeCount = likes.toString(), compact = false)
        }
        AppShareSheet(app)
        AppPlaybackQueueSheet(app.homeFeedState, app.playbackQueue, app.playlistRepository.currentQueueSongs(), app.playlistStore.feedSongs)
        // The settings page (opened by its link), its about and account management pages and the web
        // page it opens, above the tabs.
        val settings = app.replayStore.state
        if (settings.isScreenActive) {
            ProfileSettingsScreen(
                userId = app.currentUserId().orEmpty(),
                nickname = app.userStore.nickname.orEmpty(),
                settings = settings,
                coordinator = app.replayStore,
                isMember = app.sessionHandler.canSubscribe,
                memberTier = app.sessionHandler.displayName,
                hasNewVersion = app.appUpdateManager.availableUpdate != null,
                isWatermarkEnabled = app.userStore.followed == true,
                // Signs out on the server and here (AccountDeactivation's non-guest run), then closes settings.
                onLogout = {
                    app.syncRepository.deleteAccount()
                    app.replayStore.resetSettingsState()
                },
                onCopiedUserInfo = {},
                onOpenDebug = {},
            )
        }
        if (settings.showAbout) StatusBarPaddedScreen(app).Content()
        if (settings.showAccountManagement) {
            StatusBarPaddedContent(app, app.currentUserId()).Content()
        }
        // The profile editor (opened by its link), over the Mine page; the minibar stays beneath it.
        if (settings.showEditProfile) {
            ShellContent(app, MinibarState(chromeVisible = true, rootMinibarVisible = false, secondaryMinibarVisible = false)).composeContent()
        }
        // The message centre (opened by its link).
        if (app.priceStore.isOpen()) {
            ScreenContentLambda(app)()
        }
        // The creation result of a work (opened from a message's details) and a work's download sheet.
        CreationResultContent(app, toastController).Content()
        // The publish form of the work queued for it (the creation result's publish).
        PublishFormContent(app)
        SongDownloadSheet(app.playlistRouter.downloadController)
        // A Mine tab's batch management, from its start (TabContent) until closed; its result is toasted
        // at once (nothing shows a deferred one).
        if (sheetDismissed.value) {
            BatchMutationContent(bannerData, app, app.playlistRouter.currentUserId(), toastController, LocalContext.current, batches,
                sheetDismissed, remember { mutableStateOf(false) }, remember { mutableStateOf<String?>(null) }).Content()
        }
        // A song's comment sheet (shown while a thread is open) and the report sheet of one of its comments.
        AppCommentsSheet(
            comments = app.appActions.state,
            coordinator = app.appActions,
            sourceTag = app.userStore.avatarUrl,
            profileAvatarCacheIdentity = app.currentUserId().orEmpty(),
            inputEnabled = app.currentUserId() != null,
            onReportRequested = { commentId, rootId ->
                val root = app.appActions.state.items.firstOrNull { it.commentId == rootId }
                val owner = if (commentId == rootId) root?.userId else root?.replies?.firstOrNull { it.id == commentId }?.userId
                app.feedActions.open(ReportTarget(ReportTarget2.Comment, commentId, owner, "comment_sheet"))
            },
        )
        app.feedActions.panel?.takeIf(PanelSheetChecks::isCommentSheet)?.let { store ->
            CommunityCommentReportSheet(store, app.feedActions::dismiss, { app.feedActions.dismiss(); app.recoverFromUnauthorized() }, app::toast)
        }
        // The report screen of the other panels (a song's, from its "more" sheet).
        app.feedActions.panel?.takeUnless(PanelSheetChecks::isCommentSheet)?.let { ShellContentLambda(it, app)() }
        // The membership centre (settings row, link), its credits sheet, the credits history and order management.
        if (app.sessionHandler.isMembershipSelected) ShellHeaderLambda(app, LocalContext.current, contactOpen)()
        // The centre's contact screen, while its flag is set.
        if (contactOpen.value) ClipboardCopyContent(LocalClipboardManager.current, app, contactOpen).Content()
        AppCreditsPurchasePanel(
            billing = app.sessionHandler,
            onBalanceRequested = app.incomeStore::activate,
            onAgreementRequired = { app.showToast(app.getStringResource(ResourceIds.membershipAgreementRequired)) },
            onAgreementOpen = { url, title -> app.replayStore.setWebPage(url, title) },
        )
        AppCreditsDetailPanel(app.incomeStore, onRechargeRequested = app.sessionHandler::showCredits)
        if (app.replayStore.cacheManager.active) ToastBarContent(app).Content()
        if (settings.showWebPage) FullSizeContent(settings.webPageTitle, app, app.replayStore::resetWebPage).Content()
        if (access.isLoginPageVisible) {
            NavButtonContent(presenter, access.authenticationPhase != null).composeContent()
        }
    }
    AuthenticatedBackHandlers(app, onBack)
}
