/*
 * Pure helpers that decide MinibarState and MinibarSurface from page, sheet, dialog and player
 * flags. surfaceFor and resolveSurface each pick a MinibarSurface. buildMinibarState reads a
 * surface's kind together with the overlay and player flags.
 */
package app.profile2

fun buildMinibarState(
    sheetOpen: Boolean,
    dialogOpen: Boolean,
    popupOpen: Boolean = false,
    playerVisible: Boolean,
    minibarSurface: MinibarSurface,
    fromHomeFeed: Boolean = false,
    source: String? = null,
): MinibarState {
    // Needs both the flag and a source of exactly "home-feed"; a null source leaves it false.
    val isHomeFeed = fromHomeFeed && source == "home-feed"
    // The first value is true only with no sheet, dialog or popup open. The other two both need a
    // visible player and no sheet, but one needs kind Root and the other Secondary, so at most one
    // holds. The Root one is also cleared for home feed.
    return MinibarState(
        !sheetOpen && !dialogOpen && !popupOpen,
        playerVisible && !sheetOpen && minibarSurface.kind == SurfaceKind.Root && !isHomeFeed,
        playerVisible && !sheetOpen && minibarSurface.kind == SurfaceKind.Secondary,
    )
}

fun isFirstOnly(left: Boolean, right: Boolean): Boolean {
    return left && !right
}

fun anyOf(
    first: Boolean,
    second: Boolean,
    third: Boolean,
    fourth: Boolean,
    fifth: Boolean,
    sixth: Boolean,
    seventh: Boolean,
    eighth: Boolean,
): Boolean {
    return first || second || third || fourth || fifth || sixth || seventh || eighth
}

/**
 * The first true flag wins, so isHomeFeed and isMinePage both true yields OptedInSecondary.
 */
fun resolveSurface(
    isHomeFeed: Boolean,
    isMinePage: Boolean,
    isMineChrome: Boolean,
    rootSurface: MinibarSurface,
): MinibarSurface = when {
    isHomeFeed -> MinibarSurface.OptedInSecondary
    isMinePage -> MinibarSurface.Unsupported
    isMineChrome -> MinibarSurface.OptedInSecondary
    else -> rootSurface
}

fun <T> select(
    condition: Boolean,
    whenTrue: T,
    whenFalse: T,
): T {
    return if (condition) whenTrue else whenFalse
}

/**
 * Home with a subtab other than Feed or Explore falls through to Unsupported.
 */
fun surfaceFor(screen: PageState, subTab: Category): MinibarSurface = when {
    screen == PageState.Home && subTab == Category.Feed -> MinibarSurface.FeedRoot
    screen == PageState.Home && subTab == Category.Explore -> MinibarSurface.ExploreRoot
    screen == PageState.Mine -> MinibarSurface.MineRoot
    screen == PageState.Create -> MinibarSurface.CreateEntry
    else -> MinibarSurface.Unsupported
}

/**
 * forceSettled bypasses the screen match but never the active check.
 */
fun isSettled(active: Boolean, currentScreen: PageState, settledScreen: PageState, forceSettled: Boolean): Boolean {
    return active && (currentScreen == settledScreen || forceSettled)
}
