package app.profile2

/**
 * The signed-in shell's root pages, one per bottom tab: Home renders AppHomeView, Create
 * AppCreateView and Mine AppMineView.
 */
enum class PageState {
    Home,
    Create,
    Mine,
}
