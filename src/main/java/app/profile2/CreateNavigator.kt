package app.profile2

/** Opens the Create page from the tab bar and leaves it by back, through the shell's navigation. */
class CreateNavigator(private val navigationState: NavigationState) {
    fun open() {
        navigationState.navigateTo(PageState.Create)
    }

    fun navigateBack() {
        navigationState.closeCreate()
    }
}
