package app.profile2

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.ime
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalDensity
import app.navigation.ActionItem

@Composable
fun AuthenticatedBackHandlers(app: AppShell, backUpEnabledProvider: (() -> Unit)?) {
    // The keyboard counts as visible whenever its bottom inset exceeds zero at the current
    // density.
    val imeVisible = WindowInsets.ime.getBottom(LocalDensity.current) > 0
    // Enabled only when a provider is given.
    ActionItem(backUpEnabledProvider != null) { backUpEnabledProvider?.invoke() }
    ActionItem(app.homeFeedState.isOverlayOpen()) {
        app.playbackQueue.closeOverlay()
    }
    ActionItem(app.playlistRepository.state().isOpen()) {
        app.playlistRepository.close()
    }
    ActionItem(app.feedActions.isOpen()) {
        app.feedActions.close()
    }
    // This and the next item cannot both be enabled, because they need opposite
    // createEditor.isActive() results.
    ActionItem(app.navigationState.currentPage() == PageState.Create && app.createEditor.isActive()) {
        app.navigationState.closeCreate()
    }
    // Needs no active editor, no open track editor and no keyboard; an expanded editor collapses
    // before back navigation.
    ActionItem(app.navigationState.currentPage() == PageState.Create && !app.createEditor.isActive() && !app.trackStore.editor().isOpen() && !imeVisible) {
        if (app.createEditor.isExpanded()) {
            app.createEditor.setExpanded(false)
        } else {
            app.createNavigator.navigateBack()
        }
    }
    // Disabled while the keyboard is visible.
    ActionItem(app.trackStore.editor().isOpen() && !imeVisible) {
        app.trackStore.closeEditor()
    }
    ActionItem(app.createSessionState.isOpen()) {
        app.createSession.close()
    }
    ActionItem(app.navigationState.isMenuOpen()) {
        app.navigationState.setMenuOpen(false)
    }
    ActionItem(app.priceStore.isOpen()) {
        app.priceStore.close()
    }
    ActionItem(app.replayState.isPanelOpen()) {
        app.replayStore.closePanel()
    }
    ActionItem(app.replayState.isSheetOpen()) {
        app.replayStore.closeSheet()
    }
    ActionItem(app.replayState.isDialogOpen()) {
        app.replayStore.closeDialog()
    }
    ActionItem(app.sessionHandler.isOpen()) {
        app.sessionHandler.close()
    }
    ActionItem(app.userStore.pendingItem() != null) {
        app.playlistRouter.clearPendingItem()
    }
    ActionItem(app.userStore.activeDialog() != null) {
        app.userStore.setActiveDialog(null)
    }
    ActionItem(app.replayState.isMenuOpen()) {
        app.replayStore.closeMenu()
    }
    // On the Create page this overlay is never closed here.
    ActionItem(app.replayState.isOverlayOpen() && app.navigationState.currentPage() != PageState.Create) {
        app.replayStore.closeOverlay()
    }
    ActionItem(app.songInteractionCache.isMenuOpen()) {
        app.appActions.closeMenu()
    }
    ActionItem(app.eventFlow.isOpen()) {
        app.eventFlow.close()
    }
    ActionItem(app.homeFeedState.isEditorOpen()) {
        app.playbackQueue.closeEditor()
    }
    ActionItem(app.createEditor.isDialogOpen()) {
        app.createEditor.setDialogOpen(false)
    }
}
