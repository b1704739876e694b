/*
 * Switches the app shell between guest and authenticated access. Every intent passes through
 * dispatch, which logs auth-flow analytics, hands the intent to a GuestAccessReducer, stores the
 * resulting state in Compose state and then runs each returned AuthAction through handleEffect.
 * startObserving wires the shell's access callbacks and its route handler back into dispatch and
 * dispatchGuestAwareRoute, so those callbacks reach this presenter only after it has been called.
 * Effects can call back into dispatch later, as the account-context refresh does when it
 * completes. onAccessModeChanged matches the held state to sign-in and sign-out that happen
 * outside the reducer.
 */
package app.profile2

import androidx.compose.runtime.mutableStateOf
import app.config.FeatureFlags
import app.navigation.AccessLevel
import app.navigation.AnalyticsTracker
import app.navigation.AuthAction
import app.navigation.DeepLinkRouter
import app.navigation.GuestAccessIntent
import app.navigation.GuestAccessReducer
import app.navigation.GuestAccessState
import app.navigation.GuestAuthAnalytics
import app.navigation.MainTab
import app.navigation.PendingAction
import app.resources.ResourceIds

class AuthenticatedPresenter(
    private val app: AppShell,
    initialAccessMode: AccessLevel,
    startupOfferEligible: Boolean,
) {
    private val reducer = GuestAccessReducer()
    /**
     * Compose-observable holder. When startupOfferEligible is set, the initial state is already
     * reduced by an OfferStartupSignIn intent stamped with System.nanoTime(). The effects of that
     * reduction are discarded here, so none of them run.
     */
    private val stateHolder = mutableStateOf(
        GuestAccessState(accessMode = initialAccessMode).let { state ->
            if (startupOfferEligible) {
                reducer.reduce(state, GuestAccessIntent.OfferStartupSignIn(System.nanoTime())).state
            } else {
                state
            }
        },
    )

    val state: GuestAccessState
        get() = stateHolder.value

    private fun setState(newState: GuestAccessState) {
        stateHolder.value = newState
    }

    /**
     * The access mode is read once, at binding time. The request, replay-unauthorized and
     * session-unauthorized callbacks each become an intent, and routes go through
     * dispatchGuestAwareRoute.
     */
    fun startObserving() {
        app.bindAccessRequirements(
            state.accessMode,
            { request -> dispatch(toGuestAccessIntent(request)) },
            { token -> dispatch(GuestAccessIntent.ReplayUnauthorized(token)) },
            { token -> dispatch(GuestAccessIntent.SessionUnauthorized(token)) },
            ::dispatchGuestAwareRoute,
        )
    }

    fun dispatch(intent: GuestAccessIntent) {
        // This is read before the reducer runs, so analytics report the route of the
        // authentication that this intent cancels or completes.
        val requestedRoute = state.pendingAuthentication?.let(::authenticationSource)
        if (intent == GuestAccessIntent.CancelAuthentication && requestedRoute != null) {
            AnalyticsTracker.track(GuestAuthAnalytics.authFlowResult("cancelled", requestedRoute))
        }
        if (intent == GuestAccessIntent.SessionEstablished && requestedRoute != null) {
            AnalyticsTracker.track(GuestAuthAnalytics.authFlowResult("success", requestedRoute))
        }
        // Cancel and logout refresh the feature flags and drop the shell's pending action before
        // the reducer sees the intent.
        if (intent == GuestAccessIntent.CancelAuthentication || intent == GuestAccessIntent.Logout) {
            FeatureFlags.instance.store().refresh()
            app.eventFlow.discardPendingAction()
        }
        // State is stored before the effects run, so an effect that dispatches again builds on the
        // new state.
        val result = reducer.reduce(state, intent)
        setState(result.state)
        result.effects.forEach(::handleEffect)
    }

    /**
     * Returns whether the URI was handled. Direct routes return DeepLinkRouter's result, protected
     * routes queue an OpenProtectedRoute intent and report true, and unsupported routes return
     * false.
     */
    fun dispatchGuestAwareRoute(uri: String, explicitAuthenticationRequest: Boolean = false): Boolean {
        val decision = DeepLinkRouter.resolveDecision(state.accessMode, uri, explicitAuthenticationRequest)
        return when (decision) {
            DeepLinkRouter.AccessDecision.DispatchDirectly -> DeepLinkRouter.handleUri(uri, app)
            DeepLinkRouter.AccessDecision.RequireAuthentication -> {
                dispatch(GuestAccessIntent.OpenProtectedRoute(System.nanoTime(), uri))
                true
            }

            DeepLinkRouter.AccessDecision.Unsupported -> false
        }
    }

    fun onAccessModeChanged(accessMode: AccessLevel) {
        // Guest to authenticated goes through the reducer as SessionEstablished. Authenticated to
        // guest skips the reducer and sets the state directly. A call with the current mode does
        // nothing.
        if (accessMode == AccessLevel.Authenticated && state.accessMode == AccessLevel.Guest) {
            dispatch(GuestAccessIntent.SessionEstablished)
        } else if (accessMode == AccessLevel.Guest && state.accessMode == AccessLevel.Authenticated) {
            app.eventFlow.discardPendingAction()
            app.submitter.finishEditing()
            // On sign-out the Mine page is left for Home with the Explore tab selected.
            if (app.navigationState.currentPage() == PageState.Mine) {
                app.navigationState.setPage(PageState.Home)
                app.navigationState.selectTab(Category.Explore)
            }
            setState(
                state.copy(
                    accessMode = AccessLevel.Guest,
                    destination = if (app.navigationState.currentPage() == PageState.Create) {
                        MainTab.Create
                    } else {
                        MainTab.Explore
                    },
                    pendingAuthentication = null,
                    authenticationPhase = null,
                    isLoginPageVisible = false,
                    createRetryToken = null,
                ),
            )
        }
    }

    private fun handleEffect(effect: AuthAction) {
        when (effect) {
            is AuthAction.ShowSignIn -> {
                // Startup offers are not logged as gate requests.
                if (effect.request !is PendingAction.Startup) {
                    AnalyticsTracker.track(GuestAuthAnalytics.authGateRequested(authenticationSource(effect.request)))
                }
            }

            is AuthAction.RefreshCreateAccountContext -> {
                AnalyticsTracker.track(GuestAuthAnalytics.accountContextRefresh("started"))
                // The follow-up intent carries the token passed to this callback, not
                // effect.token.
                app.submitter.validateAndSend(effect.token) { token, success ->
                    AnalyticsTracker.track(
                        GuestAuthAnalytics.accountContextRefresh(if (success) "success" else "failed"),
                    )
                    dispatch(
                        if (success) {
                            GuestAccessIntent.AccountContextRefreshSucceeded(token)
                        } else {
                            GuestAccessIntent.AccountContextRefreshFailed(token)
                        },
                    )
                }
            }

            is AuthAction.ReplayCreateOnce -> {
                AnalyticsTracker.track(GuestAuthAnalytics.autoResume("started"))
                app.generator.submitId(effect.token)
            }

            // Opens the Mine page and refreshes all profile data.
            AuthAction.NavigateProfileOnce -> {
                app.navigationState.setPage(PageState.Mine)
                app.profileEditor.refreshAll()
            }

            AuthAction.ReplayProtectedActionOnce -> app.eventFlow.clearPending()
            is AuthAction.NavigateProtectedRouteOnce -> DeepLinkRouter.handleUri(effect.uri, app)
            AuthAction.SanitizeCreateDraft -> app.submitter.finishEditing()
            AuthAction.ShowSessionExpired -> {
                app.showToast(app.getStringResource(ResourceIds.sessionExpiredMessage))
            }

            else -> Unit
        }
    }
}
