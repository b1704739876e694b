package app.profile2

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * The shell's root navigation: the page of the selected bottom tab, Home's sub-tab, the Mine menu
 * and the bottom panel. Entering Create remembers the page it was entered from, and closeCreate
 * returns there; entering Mine runs [onEnterMine] (profile reload and update check).
 */
class NavigationState(private val onEnterMine: () -> Unit = {}) {
    var screen by mutableStateOf(PageState.Home)
        private set
    var subTab by mutableStateOf(CategoryDefaults.defaultTab())
        private set
    @set:JvmName("assignMenuOpen")
    private var menuOpen by mutableStateOf(false)
    @set:JvmName("assignBottomBarVisible")
    private var bottomBarVisible by mutableStateOf(false)

    /** Set only when Create is entered from another page; cleared whenever Create is left. */
    private var pageBeforeCreate: PageState? = null

    val page: PageState
        get() = screen

    val selected: Category
        get() = subTab

    fun currentPage(): PageState = screen

    fun currentScreen(): PageState = screen

    fun navigateTo(target: PageState) {
        if (target == PageState.Create && screen != PageState.Create) {
            pageBeforeCreate = screen
        } else if (target != PageState.Create) {
            pageBeforeCreate = null
        }
        // As HomeNavigator.switchScreen: only a move into Mine reloads the profile.
        val enteringMine = target == PageState.Mine && screen != PageState.Mine
        screen = target
        if (enteringMine) onEnterMine()
    }

    fun setPage(target: PageState) = navigateTo(target)

    fun selectTab(tab: Category) {
        subTab = tab
    }

    fun select(tab: Category) = selectTab(tab)

    /** Leaves Create for the page it was entered from, or Home without one. */
    fun closeCreate() {
        val target = pageBeforeCreate ?: PageState.Home
        pageBeforeCreate = null
        navigateTo(target)
    }

    fun isMenuOpen(): Boolean = menuOpen

    fun setMenuOpen(open: Boolean) {
        menuOpen = open
    }

    fun setBottomBarVisible(visible: Boolean) {
        bottomBarVisible = visible
    }

    /** True while the menu or the bottom panel covers the page. */
    fun isOverlayOpen(): Boolean = menuOpen || bottomBarVisible
}
