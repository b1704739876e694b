/*
 * Registers one ActionItem per dismissible piece of app state, each gated by a condition read from
 * AppShell and paired with a block that closes, hides or resets that state. The items are declared
 * in a fixed order on every composition. Several conditions also check the current page or
 * keyboard visibility, so only one of a related group can be enabled at once.
 */
package app.profile2

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.ime
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalDensity
import app.navigation.ActionItem

@Composable
fun AuthenticatedBackHandlers(app: AppShell, backUpEnabledProvider: (() -> Unit)?) {
    // True when the keyboard has any bottom inset in pixels for the current density. It keeps the
    // Create back item and the lyrics-sheet item disabled while typing.
    val imeVisible = WindowInsets.ime.getBottom(LocalDensity.current) > 0
    // Enabled exactly when a provider was passed, and the block then invokes it.
    ActionItem(backUpEnabledProvider != null) { backUpEnabledProvider?.invoke() }
    ActionItem(app.homeFeedState.isLoading) {
        app.playbackQueue.hidePlayer()
    }
    ActionItem(app.playlistRepository.state.isLoading) {
        app.playlistRepository.clearQueue()
    }
    ActionItem(app.feedActions.panel != null) {
        app.feedActions.dismiss()
    }
    // This and the next item cannot both be enabled, because they need opposite
    // createFlow.isEnabled() results (the entry home is shown).
    ActionItem(app.navigationState.currentPage() == PageState.Create && app.createFlow.isEnabled()) {
        app.navigationState.closeCreate()
    }
    // On the Create page this handles back only when the lyrics sheet is hidden. While editing,
    // the first back press only leaves edit mode; otherwise the create navigator goes back.
    ActionItem(app.navigationState.currentPage() == PageState.Create && !app.createFlow.isEnabled() && !app.lyricsSheet.isSheetVisible && !imeVisible) {
        if (app.createFlow.isEditing()) {
            app.createFlow.setEditing(false)
        } else {
            app.createNavigator.navigateBack()
        }
    }
    // Cannot be enabled together with the Create back item above, because that item requires the
    // sheet to be hidden.
    ActionItem(app.lyricsSheet.isSheetVisible && !imeVisible) {
        app.trackStore.onQuit()
    }
    ActionItem(app.createSession.getState().loading) {
        app.createSession.stopPlayback()
    }
    ActionItem(app.navigationState.isMenuOpen()) {
        app.navigationState.setMenuOpen(false)
    }
    ActionItem(app.priceStore.isOpen()) {
        app.priceStore.close()
    }
    ActionItem(app.replayStore.state.showEditProfile) {
        app.replayStore.hidePrefetch()
    }
    ActionItem(app.replayStore.state.prefetchSheetVisible) {
        app.replayStore.hidePrefetchSheet()
    }
    ActionItem(app.replayStore.state.isAudioWatermarkSheetVisible) {
        app.replayStore.hideAudioWatermark()
    }
    ActionItem(app.sessionHandler.hasActiveCategory) {
        app.sessionHandler.close()
    }
    ActionItem(app.userStore.profileInfo != null) {
        app.playlistRouter.closeCreationResult()
    }
    ActionItem(app.userStore.queuedSong != null) {
        app.userStore.queuedSong = null
    }
    ActionItem(app.replayStore.state.showAccountManagement) {
        app.replayStore.hideAccountManagement()
    }
    // Skipped on the Create page, so a web page shown there stays open.
    ActionItem(app.replayStore.state.showWebPage && app.navigationState.currentPage() != PageState.Create) {
        app.replayStore.resetWebPage()
    }
    ActionItem(app.appActions.state.isSheetOpen) {
        app.appActions.resetComposer()
    }
    ActionItem(app.eventFlow.getIsSharing()) {
        app.eventFlow.close()
    }
    ActionItem(app.homeFeedState.isAnimating) {
        app.playbackQueue.hideQueue()
    }
    ActionItem(app.createFlow.hasOverlay()) {
        app.createFlow.setHasOverlay(false)
    }
}
