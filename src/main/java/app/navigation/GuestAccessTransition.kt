/*
 * Pairs the next state with the effects that the caller should run.
 */
package app.navigation

data class GuestAccessTransition(
    val state: GuestAccessState,
    val effects: List<AuthAction> = emptyList(),
)
