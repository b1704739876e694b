/*
 * Maps pending actions to source labels and to the guest intents that recreate them, and builds a
 * remembered AuthenticatedPresenter for Compose. The composable keeps the presenter in step with
 * the given access mode and starts its observation. It also watches a startup sign-in token from
 * the feature flags state and, while the user is a guest, turns that token into a protected action
 * request that it later cancels if the token goes away.
 */
package app.profile2

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

import app.AppServices

import app.devicephone.SessionState

import app.navigation.AccessLevel
import app.navigation.GuestAccessIntent
import app.navigation.PendingAction

/**
 * Both protected action kinds give the same label, so a label alone cannot tell a resumable
 * request from a plain one.
 */
internal fun authenticationSource(pendingAction: PendingAction): String =
    when (pendingAction) {
        is PendingAction.Startup -> "startup"
        is PendingAction.CreateSubmission -> "create_submit"
        is PendingAction.Profile -> "bottom_nav_me"
        is PendingAction.ProtectedAction -> "protected_action"
        is PendingAction.ResumableProtectedAction -> "protected_action"
        is PendingAction.ProtectedRoute -> "protected_route"
    }

internal fun pendingProtectedAction(token: Long, resumable: Boolean): PendingAction =
    if (resumable) {
        PendingAction.ResumableProtectedAction(token)
    } else {
        PendingAction.ProtectedAction(token)
    }

@Composable
internal fun rememberAuthenticatedAccessCoordinator(
    app: AppShell,
    accessMode: AccessLevel,
    debugMode: Boolean = false,
    observeAuthentication: Boolean = true,
): AuthenticatedPresenter {
    // Keyed only on app, so later accessMode or debugMode values do not rebuild the presenter; new
    // access modes reach it through the effect below.
    val coordinator = remember(app) { AuthenticatedPresenter(app, accessMode, debugMode) }

    LaunchedEffect(accessMode) {
        coordinator.onAccessModeChanged(accessMode)
    }

    // Keyed on the presenter's state as well as app, so startObserving runs again each time that
    // state value changes.
    LaunchedEffect(coordinator.state, app) {
        coordinator.startObserving()
    }

    val startupSignInToken by AppServices.instance
        .featureFlags
        .state
        .collectAsState()
    val currentState = coordinator.state
    // Keyed on the presenter, so a rebuilt presenter starts with no remembered token.
    var pendingSignedInStartupToken by remember(coordinator) { mutableStateOf<Long?>(null) }
    // A startup sign-in token turns into a protected action request while the user is a guest;
    // once the token is gone, a still pending request without a granted session is cancelled.
    LaunchedEffect(
        startupSignInToken,
        currentState.accessMode,
        currentState.pendingAuthentication,
        observeAuthentication,
    ) {
        if (!observeAuthentication) return@LaunchedEffect
        val signedInToken = startupSignInToken
        val pendingToken = pendingSignedInStartupToken
        if (signedInToken != null && currentState.accessMode == AccessLevel.Guest) {
            coordinator.dispatch(GuestAccessIntent.RequestProtectedAction(signedInToken))
            // Reads the presenter's state after dispatch, not the captured currentState, and
            // remembers the token only if the request left exactly ProtectedAction with that token
            // pending; for token 5 that means ProtectedAction(5).
            if (coordinator.state.pendingAuthentication == PendingAction.ProtectedAction(signedInToken)) {
                pendingSignedInStartupToken = signedInToken
            }
            return@LaunchedEffect
        }
        if (signedInToken == null && pendingToken != null) {
            // Cancels only the request this effect created, and only while the session is not
            // Granted.
            if (currentState.pendingAuthentication == PendingAction.ProtectedAction(pendingToken) &&
                AppServices.instance.authRepository.sessionState.value !is SessionState.Granted
            ) {
                coordinator.dispatch(GuestAccessIntent.CancelAuthentication)
            }
            // Cleared in every case, so the cancel check runs at most once per remembered token.
            pendingSignedInStartupToken = null
        }
    }

    return coordinator
}

/**
 * ProtectedRoute is the only case that passes a uri on with its token.
 */
internal fun toGuestAccessIntent(pendingAction: PendingAction): GuestAccessIntent =
    when (pendingAction) {
        is PendingAction.Startup -> GuestAccessIntent.OfferStartupSignIn(pendingAction.token)
        is PendingAction.CreateSubmission -> GuestAccessIntent.SubmitCreate(pendingAction.token)
        is PendingAction.Profile -> GuestAccessIntent.OpenProfile(pendingAction.token)
        is PendingAction.ProtectedAction -> GuestAccessIntent.RequestProtectedAction(pendingAction.token)
        is PendingAction.ResumableProtectedAction -> GuestAccessIntent.RequestResumableProtectedAction(pendingAction.token)
        is PendingAction.ProtectedRoute -> GuestAccessIntent.OpenProtectedRoute(pendingAction.token, pendingAction.uri)
    }
