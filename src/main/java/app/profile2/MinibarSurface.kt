package app.profile2

/** How a surface hosts the minibar: above the bottom bar, on its own, or not at all. */
enum class SurfaceKind {
    Root,
    Secondary,
    Unsupported,
}

/**
 * The surface the minibar is shown on. The root pages show it above the bottom bar; secondary
 * screens that opt in show it on their own.
 */
enum class MinibarSurface(val kind: SurfaceKind) {
    FeedRoot(SurfaceKind.Root),
    ExploreRoot(SurfaceKind.Root),
    MineRoot(SurfaceKind.Root),
    CreateEntry(SurfaceKind.Unsupported),
    OptedInSecondary(SurfaceKind.Secondary),
    Unsupported(SurfaceKind.Unsupported),
}

/**
 * Built by buildMinibarState: whether the bottom chrome may show, and whether the minibar shows
 * on a root page or on a secondary screen.
 */
data class MinibarState(
    val chromeVisible: Boolean,
    val rootMinibarVisible: Boolean,
    val secondaryMinibarVisible: Boolean,
) {
    fun isExpanded(): Boolean = rootMinibarVisible || secondaryMinibarVisible
}
