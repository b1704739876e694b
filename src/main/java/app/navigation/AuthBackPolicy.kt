package app.navigation

/**
 * Back is handled inside the logged-out shell while a route can be popped, or when the caller
 * gave a handler to take the last step back.
 */
object AuthBackPolicy {
    fun canGoBack(backStackSize: Int, hasBackHandler: Boolean): Boolean =
        backStackSize > 1 || hasBackHandler
}
