/*
 * Holds the immutable snapshot that the reducer copies on each intent. consumedTokens only ever
 * grows, and createRetryToken marks a failed create awaiting retry.
 */
package app.navigation

data class GuestAccessState(
    val accessMode: AccessLevel,
    val destination: MainTab = MainTab.Explore,
    val pendingAuthentication: PendingAction? = null,
    val authenticationPhase: AccountRefreshState? = null,
    val isLoginPageVisible: Boolean = false,
    val consumedTokens: Set<Long> = emptySet(),
    val createRetryToken: Long? = null,
)
