/*
 * Runs guest access as a pure state machine: reduce maps each intent and the current
 * GuestAccessState to a new state plus AuthAction effects, building copies rather than changing
 * its input. When a guest asks for protected work, handlePendingAuthentication parks it as one
 * PendingAction and shows sign-in. SessionEstablished then completes that action, except a create
 * submission, which first goes through an account refresh that a later success or failure intent
 * resolves. consumedTokens records finished tokens so repeated or late intents are ignored, and it
 * survives logout. Callers must pass each returned state into the next reduce call.
 */
package app.navigation

class GuestAccessReducer {
    /**
     * The when is an expression over a sealed interface, so it must be exhaustive: a new intent
     * type will not compile until it gets a branch here.
     */
    fun reduce(
        state: GuestAccessState,
        intent: GuestAccessIntent,
    ): GuestAccessTransition = when (intent) {
        is GuestAccessIntent.OfferStartupSignIn ->
            if (state.accessMode == AccessLevel.Guest) {
                // The startup offer applies only to guests; an authenticated state comes back
                // unchanged with no effects.
                handlePendingAuthentication(state, PendingAction.Startup(intent.token))
            } else {
                GuestAccessTransition(state)
            }
        // Opening create never checks access mode; authentication is enforced only when the draft
        // is submitted.
        GuestAccessIntent.OpenCreate -> GuestAccessTransition(
            state = state.copy(destination = MainTab.Create),
            effects = listOf(AuthAction.OpenCreate),
        )
        is GuestAccessIntent.SubmitCreate -> handleSubmitCreate(state, intent.token)
        is GuestAccessIntent.OpenProfile -> handleOpenProfile(state, intent.token)
        is GuestAccessIntent.RequestProtectedAction -> handleRequestProtectedAction(state, intent.token)
        is GuestAccessIntent.RequestResumableProtectedAction -> handlePendingAuthentication(
            state,
            PendingAction.ResumableProtectedAction(intent.token),
        )
        is GuestAccessIntent.OpenProtectedRoute -> handleOpenProtectedRoute(state, intent.token, intent.uri)
        GuestAccessIntent.CancelAuthentication -> handleCancelAuthentication(state)
        GuestAccessIntent.SessionEstablished -> handleSessionEstablished(state)
        is GuestAccessIntent.AccountContextRefreshSucceeded ->
            handleAccountContextRefreshSucceeded(state, intent.token)
        is GuestAccessIntent.AccountContextRefreshFailed ->
            handleAccountContextRefreshFailed(state, intent.token)
        is GuestAccessIntent.ReplayUnauthorized -> handleReplayUnauthorized(state, intent.token)
        is GuestAccessIntent.SessionUnauthorized -> handleSessionUnauthorized(state, intent.token)
        GuestAccessIntent.Logout -> handleLogout(state)
    }

    private fun handleSubmitCreate(state: GuestAccessState, token: Long): GuestAccessTransition {
        // Authenticated users submit straight away; guests park a CreateSubmission under the
        // request's token until a session exists.
        return if (state.accessMode == AccessLevel.Authenticated) {
            GuestAccessTransition(
                state = state,
                effects = listOf(AuthAction.SubmitCreate),
            )
        } else {
            handlePendingAuthentication(state, PendingAction.CreateSubmission(token))
        }
    }

    private fun handleOpenProfile(state: GuestAccessState, token: Long): GuestAccessTransition {
        // Signed-in users go to Profile now; guests get the same navigation later from the Profile
        // branch of handleSessionEstablished.
        return if (state.accessMode == AccessLevel.Authenticated) {
            GuestAccessTransition(
                state = state.copy(destination = MainTab.Profile),
                effects = listOf(AuthAction.NavigateProfileOnce),
            )
        } else {
            handlePendingAuthentication(state, PendingAction.Profile(token))
        }
    }

    private fun handleRequestProtectedAction(state: GuestAccessState, token: Long): GuestAccessTransition {
        // When authenticated, the request returns an unchanged state with no effects; only guests
        // are routed to sign-in.
        return if (state.accessMode == AccessLevel.Authenticated) {
            GuestAccessTransition(state)
        } else {
            handlePendingAuthentication(state, PendingAction.ProtectedAction(token))
        }
    }

    private fun handleOpenProtectedRoute(
        state: GuestAccessState,
        token: Long,
        uri: String,
    ): GuestAccessTransition {
        // The uri travels inside the pending action so the same route can be opened once the
        // session arrives.
        return if (state.accessMode == AccessLevel.Authenticated) {
            GuestAccessTransition(
                state = state,
                effects = listOf(AuthAction.NavigateProtectedRouteOnce(uri)),
            )
        } else {
            handlePendingAuthentication(state, PendingAction.ProtectedRoute(token, uri))
        }
    }

    /**
     * Admits at most one pending action at a time; only a startup prompt can be displaced by a
     * later request.
     */
    private fun handlePendingAuthentication(
        state: GuestAccessState,
        pendingAuthentication: PendingAction,
    ): GuestAccessTransition {
        // A non-startup request replaces a pending startup prompt. It keeps the phase and login
        // flags and skips the consumed check. Example: Startup(1) pending, then Profile(2)
        // arrives, so pending becomes Profile(2) and ShowSignIn(Profile(2)) is emitted.
        if (state.pendingAuthentication is PendingAction.Startup &&
            pendingAuthentication !is PendingAction.Startup
        ) {
            return GuestAccessTransition(
                state = state.copy(pendingAuthentication = pendingAuthentication),
                effects = listOf(AuthAction.ShowSignIn(pendingAuthentication)),
            )
        }

        // Otherwise the first pending request wins and the new one is dropped without effects, as
        // is any request whose token already completed. Example: ProtectedRoute(3) pending, then
        // OpenProfile(5) leaves the state as it was.
        if (state.pendingAuthentication != null ||
            pendingAuthentication.token in state.consumedTokens
        ) {
            return GuestAccessTransition(state)
        }

        // Setting AwaitingSession is what makes handleSessionEstablished act on this action. Any
        // earlier create retry token is cleared because a new sign-in supersedes it.
        return GuestAccessTransition(
            state = state.copy(
                pendingAuthentication = pendingAuthentication,
                authenticationPhase = AccountRefreshState.AwaitingSession,
                isLoginPageVisible = true,
                createRetryToken = null,
            ),
            effects = listOf(AuthAction.ShowSignIn(pendingAuthentication)),
        )
    }

    private fun handleCancelAuthentication(state: GuestAccessState): GuestAccessTransition {
        // DismissSignIn is emitted only when there is a visible page or a pending action to drop.
        // consumedTokens and createRetryToken are left untouched.
        if (!state.isLoginPageVisible && state.pendingAuthentication == null) {
            return GuestAccessTransition(state)
        }
        return GuestAccessTransition(
            state = state.copy(
                pendingAuthentication = null,
                authenticationPhase = null,
                isLoginPageVisible = false,
            ),
            effects = listOf(AuthAction.DismissSignIn),
        )
    }

    /**
     * State is rebuilt from defaults (Explore tab, nothing pending), but consumedTokens is carried
     * over so requests finished before logout cannot complete again.
     */
    private fun handleLogout(state: GuestAccessState): GuestAccessTransition {
        return GuestAccessTransition(
            state = GuestAccessState(
                accessMode = AccessLevel.Guest,
                consumedTokens = state.consumedTokens,
            ),
            effects = listOf(
                AuthAction.DismissSignIn,
                AuthAction.SanitizeCreateDraft,
                AuthAction.RebuildGuestRoot,
            ),
        )
    }

    private fun handleSessionEstablished(state: GuestAccessState): GuestAccessTransition {
        // A session always makes the state Authenticated; with nothing pending, that is the only
        // change.
        val pendingAuthentication = state.pendingAuthentication
            ?: return GuestAccessTransition(
                state = state.copy(accessMode = AccessLevel.Authenticated),
            )
        // Outside AwaitingSession, for example while a create is already refreshing its account,
        // or for a consumed token, only the access mode changes and the pending action stays.
        if (state.authenticationPhase != AccountRefreshState.AwaitingSession ||
            pendingAuthentication.token in state.consumedTokens
        ) {
            return GuestAccessTransition(
                state = state.copy(accessMode = AccessLevel.Authenticated),
            )
        }

        // Every variant except CreateSubmission finishes here. It clears pending and phase, hides
        // login, consumes the token, and emits DismissSignIn first, then at most one one-shot
        // follow-up. CreateSubmission keeps its pending action and leaves its token unconsumed so
        // the refresh result can be matched.
        return when (pendingAuthentication) {
            is PendingAction.Startup -> GuestAccessTransition(
                state = state.copy(
                    accessMode = AccessLevel.Authenticated,
                    pendingAuthentication = null,
                    authenticationPhase = null,
                    isLoginPageVisible = false,
                    consumedTokens = state.consumedTokens + pendingAuthentication.token,
                ),
                effects = listOf(AuthAction.DismissSignIn),
            )
            is PendingAction.ProtectedAction -> GuestAccessTransition(
                state = state.copy(
                    accessMode = AccessLevel.Authenticated,
                    pendingAuthentication = null,
                    authenticationPhase = null,
                    isLoginPageVisible = false,
                    consumedTokens = state.consumedTokens + pendingAuthentication.token,
                ),
                effects = listOf(AuthAction.DismissSignIn),
            )
            is PendingAction.Profile -> GuestAccessTransition(
                state = state.copy(
                    accessMode = AccessLevel.Authenticated,
                    destination = MainTab.Profile,
                    pendingAuthentication = null,
                    authenticationPhase = null,
                    isLoginPageVisible = false,
                    consumedTokens = state.consumedTokens + pendingAuthentication.token,
                ),
                effects = listOf(AuthAction.DismissSignIn, AuthAction.NavigateProfileOnce),
            )
            is PendingAction.ProtectedRoute -> GuestAccessTransition(
                state = state.copy(
                    accessMode = AccessLevel.Authenticated,
                    pendingAuthentication = null,
                    authenticationPhase = null,
                    isLoginPageVisible = false,
                    consumedTokens = state.consumedTokens + pendingAuthentication.token,
                ),
                effects = listOf(
                    AuthAction.DismissSignIn,
                    AuthAction.NavigateProtectedRouteOnce(pendingAuthentication.uri),
                ),
            )
            is PendingAction.ResumableProtectedAction -> GuestAccessTransition(
                state = state.copy(
                    accessMode = AccessLevel.Authenticated,
                    pendingAuthentication = null,
                    authenticationPhase = null,
                    isLoginPageVisible = false,
                    consumedTokens = state.consumedTokens + pendingAuthentication.token,
                ),
                effects = listOf(AuthAction.DismissSignIn, AuthAction.ReplayProtectedActionOnce),
            )
            is PendingAction.CreateSubmission -> GuestAccessTransition(
                state = state.copy(
                    accessMode = AccessLevel.Authenticated,
                    authenticationPhase = AccountRefreshState.RefreshingAccount,
                    isLoginPageVisible = false,
                ),
                effects = listOf(
                    AuthAction.DismissSignIn,
                    AuthAction.RefreshCreateAccountContext(pendingAuthentication.token),
                ),
            )
        }
    }

    /**
     * Closes a create submission once its account refresh succeeds.
     */
    private fun handleAccountContextRefreshSucceeded(
        state: GuestAccessState,
        token: Long,
    ): GuestAccessTransition {
        val pendingAuthentication = state.pendingAuthentication
        // Every condition must hold: the same CreateSubmission token is still pending, the phase
        // is RefreshingAccount, and the token is unconsumed. Once the first success clears
        // pending, a duplicate success with that token falls through here.
        if (pendingAuthentication !is PendingAction.CreateSubmission ||
            pendingAuthentication.token != token ||
            state.authenticationPhase != AccountRefreshState.RefreshingAccount ||
            token in state.consumedTokens
        ) {
            return GuestAccessTransition(state)
        }
        // Consuming the token and emitting ReplayCreateOnce together ensure the create is replayed
        // a single time.
        return GuestAccessTransition(
            state = state.copy(
                pendingAuthentication = null,
                authenticationPhase = null,
                consumedTokens = state.consumedTokens + token,
                createRetryToken = null,
            ),
            effects = listOf(AuthAction.ReplayCreateOnce(token)),
        )
    }

    private fun handleAccountContextRefreshFailed(
        state: GuestAccessState,
        token: Long,
    ): GuestAccessTransition {
        val pendingAuthentication = state.pendingAuthentication
        // Only a failure for the create currently refreshing is handled; results for other tokens
        // or phases are ignored.
        if (pendingAuthentication !is PendingAction.CreateSubmission ||
            pendingAuthentication.token != token ||
            state.authenticationPhase != AccountRefreshState.RefreshingAccount
        ) {
            return GuestAccessTransition(state)
        }
        // The CreateSubmission stays pending while the phase is cleared, so later refresh results
        // and SessionEstablished are ignored. New guest requests are also dropped until
        // CancelAuthentication or Logout clears the pending action.
        return GuestAccessTransition(
            state = state.copy(
                authenticationPhase = null,
                createRetryToken = token,
            ),
            effects = listOf(AuthAction.ShowCreateRetry),
        )
    }

    private fun handleReplayUnauthorized(
        state: GuestAccessState,
        token: Long,
    ): GuestAccessTransition {
        // Acts only on tokens that already completed, meaning a replay sent after sign-in was
        // rejected; unknown tokens change nothing.
        if (token !in state.consumedTokens) {
            return GuestAccessTransition(state)
        }
        // Drops to Guest and clears sign-in bookkeeping, but keeps destination and consumedTokens.
        // It reports an expired session instead of opening sign-in.
        return GuestAccessTransition(
            state = state.copy(
                accessMode = AccessLevel.Guest,
                pendingAuthentication = null,
                authenticationPhase = null,
                isLoginPageVisible = false,
                createRetryToken = null,
            ),
            effects = listOf(AuthAction.SanitizeCreateDraft, AuthAction.ShowSessionExpired),
        )
    }

    private fun handleSessionUnauthorized(
        state: GuestAccessState,
        token: Long,
    ): GuestAccessTransition {
        // A sign-in or create refresh already in progress is never displaced by this intent.
        if (state.pendingAuthentication != null) {
            return GuestAccessTransition(state)
        }
        // The downgraded copy is what gets passed on, so the result is Guest even if the token was
        // already consumed; in that case no sign-in is shown. Example: token 7 consumed gives
        // Guest with no effects, while token 8 fresh gives ShowSignIn(ProtectedAction(8)).
        return handlePendingAuthentication(
            state.copy(
                accessMode = AccessLevel.Guest,
                authenticationPhase = null,
                isLoginPageVisible = false,
                createRetryToken = null,
            ),
            PendingAction.ProtectedAction(token),
        )
    }
}
