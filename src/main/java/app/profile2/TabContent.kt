/*
 * Chooses the view for each page state inside an animated content scope. Its inputs are the shell,
 * layout flags and remembered states shared with the caller. Home hands out callbacks that write
 * two shared flags. Create builds its view only while it is the current page and derives bottom
 * insets from the pane layout. Mine's tab clicks create, record and refresh a profile batch.
 */
package app.profile2

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import app.AppServices
import app.design.DualPaneSpec
import app.download.ProfileTab
import app.navigation.GuestAccessState
import app.profile.ProfileBatch

// Setters and readers for the remembered flags this page content shares with AuthenticatedAppShell.
private fun setOverlayActive(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun setMenuVisible(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

internal fun setBannerData(state: MutableState<ProfileBatch?>, value: ProfileBatch?) {
  state.value = value
}

internal fun setSheetDismissed(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

/**
 * Reports the shared loading flag, one of two conditions that show the Create minibar overlay.
 */
private fun isLoading(state: MutableState<Boolean>): Boolean = state.value

internal class TabContent(
  private val appShell: AppShell,

  private val isCompact: Boolean,

  private val showMenuEnabled: Boolean,

  private val guestAccess: GuestAccessState,

  private val bottomInset: Float,

  private val bannerVisible: Boolean,

  private val dualPane: DualPaneSpec,

  private val hasBanner: Boolean,

  private val batches: MutableSet<ProfileBatch>,

  private val firstFlag: MutableState<Boolean>,

  private val secondFlag: MutableState<Boolean>,

  private val loading: MutableState<Boolean>,

  private val bannerData: MutableState<ProfileBatch?>,

  private val sheetDismissed: MutableState<Boolean>,
) {
  /**
   * Home's first-flag callback lands here, writing the overlay-active state.
   */
  private fun setFirstFlag(state: MutableState<Boolean>, value: Boolean) {
    setOverlayActive(state, value)
  }

  /**
   * Home's second-flag callback lands here, writing the menu-visible state.
   */
  private fun setSecondFlag(state: MutableState<Boolean>, value: Boolean) {
    setMenuVisible(state, value)
  }

  // Starts a new profile batch when the Published or Works tab is selected.
  private fun onTabSelected(
    batches: MutableSet<ProfileBatch>,
    appShell: AppShell,
    bannerData: MutableState<ProfileBatch?>,
    sheetDismissed: MutableState<Boolean>,
    tab: ProfileTab,
  ) {
    // Other tabs change nothing. Published builds a public batch and Works a non-public one.
    if (tab == ProfileTab.Published || tab == ProfileTab.Works) {
      val profileRepository = AppServices.songRepository
      val isPublic = tab == ProfileTab.Published
      val batch = ProfileBatch(profileRepository, isPublic)
      // The batch enters the shared set and the banner state before its refresh is called.
      batches.add(batch)
      setBannerData(bannerData, batch)
      batch.refresh()
      setSheetDismissed(sheetDismissed, true)
    }
  }

  @Composable
  fun renderScreen(animatedContentScope: AnimatedContentScope, screen: PageState) {
    // As an expression, the when must cover every PageState, so a new page state needs its own
    // branch here.
    return when (screen) {
      PageState.Home -> {
        val homeShell = appShell
        val isCompactView = isCompact
        // The menu is offered only when it is enabled and the login page is not showing.
        val showMenu = showMenuEnabled && !guestAccess.isLoginPageVisible
        // Remembered without keys, so both callbacks keep the state instances captured on first
        // composition.
        val onFirstFlagChanged = remember { { value: Boolean -> setFirstFlag(firstFlag, value) } }
        val onSecondFlagChanged = remember { { value: Boolean -> setSecondFlag(secondFlag, value) } }
        val modifier = Modifier.fillMaxSize()
        val topInset = bottomInset
        val hidePipOnFullPlayer = bannerVisible
        AppHomeView(homeShell, modifier, isCompactView, showMenu, topInset, hidePipOnFullPlayer, null, null, onFirstFlagChanged, onSecondFlagChanged)
      }
      PageState.Create -> {
        val createShell = appShell
        // The animated content can still compose Create after navigation has left it. Only the
        // current page builds the real view.
        val status = createShell.navigationState.page == PageState.Create
        if (status) {
          val createViewShell = appShell
          val createModifier = Modifier.fillMaxSize()
          // Single-pane layouts reserve no bottom space. Other layouts reserve the bottom bar's
          // height.
          val pageBottomInset =
            if (dualPane.isSinglePane()) 0.dp else bottomBarHeight
          // Subtracting the bottom bar avoids counting the space pageBottomInset already reserves.
          // If the expanded bar were 64 dp, the compact bar 56 dp and the bottom bar 80 dp, the
          // overlay would be 40 dp.
          val minibarOverlay =
            if (!dualPane.isSinglePane()) {
              val minibarShown = hasBanner || isLoading(loading)
              if (minibarShown) {
                val expandedMinibarBottomInset = expandedBarHeight
                val compactMinibarBottomInset = compactBarHeight
                expandedMinibarBottomInset + compactMinibarBottomInset - bottomBarHeight
              } else {
                0.dp
              }
            } else {
              0.dp
            }
          AppCreateView(createViewShell, createModifier, pageBottomInset, minibarOverlay)
        } else {
          // A fixed background fills the page while Create is not the current page (as it fades out).
          Box(Modifier.fillMaxSize().background(Color(0xFF121212)))
        }
      }
      PageState.Mine -> {
        val mineShell = appShell
        // Mine's menu also requires Mine to be current, no overlay to be open and the home feed
        // not to be loading.
        val showMineMenu = showMenuEnabled && !guestAccess.isLoginPageVisible && mineShell.getNavigationState().currentScreen() == PageState.Mine && !mineShell.getNavigationState().isOverlayOpen() && !mineShell.getHomeFeedState().isLoading
        // Rebuilt only when the batch set or shell changes. The banner and sheet states are
        // captured when the lambda is created.
        val onTabClick = remember(batches, appShell) { { tab: ProfileTab -> onTabSelected(batches, appShell, bannerData, sheetDismissed, tab) } }
        val isSplit = dualPane.isSplit()
        val mineModifier = Modifier.fillMaxSize()
        AppMineView(mineShell, onTabClick, isSplit, showMineMenu, mineModifier)
      }
    }
  }
}
