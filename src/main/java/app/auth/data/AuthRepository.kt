package app.auth.data

import app.analytics2.AnalyticsEvents
import app.analytics2.DiagnosticLogEntry
import app.analytics2.LogLevel2
import app.analytics2.TelemetryHub
import app.devicephone.AuthSession
import app.devicephone.AuthRepository as DeviceAuthRepository
import app.devicephone.FlavorCapabilities
import app.devicephone.LoginProvider
import app.devicephone.SessionState
import app.network3.AccessTokenProvider
import app.network3.TokenRefresher
import com.russhwolf.settings.Settings as Settings2
import app.share.result.AppError
import app.share.result.Result2
import app.signin.AppleSignInResult
import app.signin.AppleSignInService
import app.signin.GoogleSignInResult
import app.signin.GoogleSignInService
import clock.AppClock
import clock.SystemAppClock
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Owns the live session — the source of truth for [SessionState] across the app.
 *
 * - On construction it restores the persisted session, refreshes it if it's near expiry, and
 *   schedules a background refresh before expiry.
 * - Every login path (OTP / Google / Apple / code exchange) ends in [storeSession], which persists
 *   the session and makes it the live one.
 */
class AuthRepository(
    val capabilities: FlavorCapabilities,
    private val authApi: AuthApi,
    private val tokenStorage: DeviceAuthRepository,
    private val preferences: Settings2,
    private val googleSignInService: GoogleSignInService,
    private val appleSignInService: AppleSignInService,
    /** `null` → scope on [Dispatchers.Default] with the proactive refresh enabled. */
    dispatcher: CoroutineDispatcher? = null,
    clock: AppClock? = null,
) {

    private val clock: AppClock = clock ?: SystemAppClock

    /** `true` when no dispatcher was injected; only then is the proactive refresh scheduled. */
    private val ownsScope = dispatcher == null
    /**
     * Holds the pending proactive refresh. There is at most one, because each new schedule or
     * clear cancels the previous job.
     */
    private var reEntryJob: Job? = null

    /** Internal scope driving the session restore, background persistence and the proactive refresh. */
    private val scope = CoroutineScope(SupervisorJob() + (dispatcher ?: Dispatchers.Default))

    /**
     * Serialises token refreshes so that overlapping callers never send the same refresh token
     * twice.
     */
    private val mutex = Mutex()

    /**
     * Stays Unknown until the restore in init sets Granted or Denied.
     */
    private val authState = MutableStateFlow<SessionState>(SessionState.Unknown)
    val authStateFlow: StateFlow<SessionState> = authState.asStateFlow()
    val sessionState: StateFlow<SessionState> get() = authStateFlow

    /** Token access for the network layer, backed by the live session. */
    val sessionProvider: AccessTokenProvider = object : TokenRefresher {
        override suspend fun getAccessToken(): String? {
            val session = (authState.value as? SessionState.Granted)?.session
            return session?.accessToken
        }

        /**
         * A [failedToken] that no longer matches the current access token means a newer session is
         * already installed, so this reports success without refreshing.
         */
        override suspend fun refreshSession(failedToken: String?): Boolean {
            val session = (authState.value as? SessionState.Granted)?.session ?: return false
            // A null or blank failedToken always triggers a refresh.
            if (failedToken != null && failedToken.isNotBlank() && session.accessToken != failedToken) return true
            return refreshSessionToken(session) is Result2.Success
        }

        /**
         * Clears only the session that failed: [userId] is compared against the current access token,
         * and a mismatch means a newer session was installed meanwhile, so nothing is cleared.
         */
        override suspend fun clearSessionFor(userId: String?) {
            val current = (authState.value as? SessionState.Granted)?.session ?: return
            if (userId != null && userId.isNotBlank() && current.accessToken != userId) return
            clearSession()
        }
    }

    init {
        // Restore the persisted session; a failed load counts as signed out.
        scope.launch {
            val restored = runCatching { tokenStorage.getSession() }.getOrNull()
            if (restored != null) {
                // A stored session means the user has already chosen to log in.
                preferences.putBoolean("has_chosen_login_or_guest", true)
            }
            when {
                restored == null -> authState.value = SessionState.Denied

                // A restored session is applied without re-saving, since it was just loaded from
                // storage.
                !isExpiringSoon(restored) -> applySession(restored, persist = false)

                else -> refreshSessionToken(restored)
            }
        }
    }

    private sealed interface SignInResult {
        class Success(val accessToken: String, val idToken: String) : SignInResult
        class Cancelled : SignInResult
        data class Failure(val code: String, val message: String) : SignInResult
    }

    /**
     * Stamps a successful login with its [method] and [phone], stores it and returns the stamped
     * session; failures pass through unchanged.
     */
    private suspend fun login(
        result: Result2<AuthSession>,
        method: LoginProvider,
        phone: String?,
    ): Result2<AuthSession> = when (result) {
        is Result2.Failure -> result

        is Result2.Success -> {
            // loginMethod takes the enum name, which matches the keys mapped by providerName.
            val stamped = result.value.copy(
                loginMethod = method.name,
                loginId = phone,
            )
            storeSession(stamped)
            Result2.Success(stamped)
        }
    }

    /** Asks the server to send an OTP to [phone]; nothing is stored. */
    suspend fun requestOtp(phone: String): Result2<OtpRequestResponse> {
        // Checked before any network call, so unavailable flavors never reach the server.
        if (LoginProvider.OTP_SMS !in capabilities.availableMethods) {
            return Result2.Failure(AppError.ValidationError("method", "OTP not available on this flavor"))
        }
        return authApi.sendSmsCode(phone = phone)
    }

    /** Verifies the OTP [code] sent to [phone] and stores the resulting session. */
    suspend fun verifyOtp(
        phone: String,
        code: String,
        region: String,
    ): Result2<AuthSession> {
        return authApi.loginWithSms(phone = phone, code = code, rawPhone = region).also { authResult ->
            return login(
                result = authResult, method = LoginProvider.OTP_SMS, phone = phone
            )
        }
    }

    /** Sign in with Google. */
    suspend fun signInWithGoogle(): Result2<AuthSession> = signInWith(LoginProvider.GOOGLE) {
        when (val result = googleSignInService.signIn()) {
            is GoogleSignInResult.Failure -> SignInResult.Failure(result.code, result.message)
        }
    }

    /** Sign in with Apple. */
    suspend fun signInWithApple(): Result2<AuthSession> = signInWith(LoginProvider.APPLE) {
        when (val result = appleSignInService.signIn()) {
            is AppleSignInResult.Failure -> SignInResult.Failure(result.code, result.message)
        }
    }

    /** The sign-in methods this flavor offers. */
    val loginOptions: LoginOptions
        get() = LoginOptions(capabilities.availableMethods)

    /** Reactivates the account pending deletion that [reactivation] names and stores its session. */
    suspend fun reactivate(reactivation: AppError.AccountDeactivated): Result2<AuthSession> =
        loginWithCode(reactivation.reactivateToken)

    /** Exchanges a one-shot code for a full session. */
    suspend fun loginWithCode(code: String): Result2<AuthSession> {
        return when (val result = authApi.reactivateAccount(reactivateToken = code)) {
            is Result2.Success -> {
                val session = result.value
                // The exchanged session is stored as returned, without a loginMethod or loginId
                // stamp.
                storeSession(session)
                result
            }

            is Result2.Failure -> result
        }
    }

    /**
     * Manually force-refresh the current active session's access token and refresh token.
     */
    suspend fun refreshSession(): Result2<AuthSession> {
        val current = (authState.value as? SessionState.Granted)?.session
        if (current != null) {
            return refreshSessionToken(current)
        }
        return Result2.Failure(AppError.UnauthorizedError("no active session to refresh"))
    }

    /** Clears the local session without calling the server. */
    suspend fun signOut() {
        clearSession()
    }

    /** Calls the account endpoint and clears the local session when it succeeds. */
    suspend fun deleteAccount(): Result2<*> {
        return when (val result = authApi.deactivateAccount()) {
            is Result2.Success -> {
                clearSession()
                result
            }

            is Result2.Failure -> result
        }
    }

    /**
     * Continue as guest — only records the choice; it creates no session (auth state stays
     * [SessionState.Unknown]).
     */
    fun continueAsGuest() {
        TelemetryHub.recordEntry(
            DiagnosticLogEntry(
                LogLevel2.Info,
                "AuthRepository",
                "continue_as_guest",
                "choice",
                "confirmed",
            ),
        )
        preferences.putBoolean("has_chosen_login_or_guest", true)
    }

    /** True when the user has made the explicit login-vs-guest choice. */
    fun hasChosenLoginOrGuest(): Boolean =
        preferences.getBoolean("has_chosen_login_or_guest", false)

    /**
     * Logs out on the server (best effort), clears the local session and reports the logout when
     * there was a session.
     */
    suspend fun signOutRemote() {
        // Captured before clearSession, which replaces the state with Denied and would lose the
        // user id and method.
        val priorSession = (authState.value as? SessionState.Granted)?.session
        if (priorSession != null) {
            // Best effort: the local session is cleared even if the server call fails.
            runCatching {
                authApi.logout()
            }
        }
        clearSession()
        // The logout event is reported only when a session existed. It is reported even if the
        // server call failed.
        if (priorSession != null) {
            TelemetryHub.track(
                AnalyticsEvents.authResult(
                    action = "logout",
                    method = priorSession.loginMethod.providerName(),
                    status = "success",
                    failureCode = "none",
                    tokenFailTriggerLogin = false,
                ).copy(extras = mapOf("uid" to priorSession.userId)),
            )
        }
    }

    /**
     * Shared OAuth sign-in: checks the method is available and has a server provider, runs the
     * provider's sign-in, then logs in on the server with the provider's tokens.
     */
    private suspend fun signInWith(
        method: LoginProvider,
        providerSignIn: suspend () -> SignInResult,
    ): Result2<AuthSession> {
        if (method !in capabilities.availableMethods) {
            return Result2.Failure(AppError.ValidationError("method", "$method not available on this flavor"))
        }
        val serverProvider = method.providerId
            ?: return Result2.Failure(AppError.ValidationError("method", "$method has no serverProvider"))
        // Cancellation is reported as a validation error, separate from provider failures, which
        // carry the provider's code and message.
        val result = when (val signIn = providerSignIn()) {
            is SignInResult.Cancelled -> return Result2.Failure(AppError.ValidationError("user", "cancelled"))
            is SignInResult.Failure -> return Result2.Failure(AppError.ApiBusiness(signIn.code, signIn.message))
            is SignInResult.Success -> authApi.oauthLogin(
                provider = serverProvider,
                idToken = signIn.idToken,
                rawPhone = "",
            )
        }
        return login(result, method, null)
    }

    /** Persists [session] (best effort) and makes it the live session. */
    private suspend fun storeSession(session: AuthSession) {
        // A failed save is ignored. The session is still live in memory, only not restorable
        // later.
        runCatching { tokenStorage.loginWith(session) }
        // persist stays false because the session was just saved above. true would launch a second
        // save on the scope.
        applySession(session, persist = false)
    }

    /**
     * Refreshes [session] under the mutex. A newer, still valid session installed meanwhile is
     * returned as is; a missing refresh token or a failed refresh clears the session.
     */
    private suspend fun refreshSessionToken(session: AuthSession): Result2<AuthSession> = mutex.withLock {
        val current = (authState.value as? SessionState.Granted)?.session
        // Concurrent callers queue on the mutex. The first one installs a new session. Later
        // callers holding the old token then get that session back, so no second refresh call is
        // made.
        if (current != null && current.accessToken != session.accessToken && !isExpiringSoon(current)) {
            return Result2.Success(current)
        }
        // Without a refresh token the session cannot be renewed, so it is dropped and the state
        // becomes Denied.
        if (session.refreshToken.isBlank()) {
            clearSession()
            return Result2.Failure(AppError.UnauthorizedError("session expired without a refresh token"))
        }
        when (val result = authApi.refreshToken(session.refreshToken)) {
            is Result2.Success -> {
                // The refresh response's identity fields are replaced with the old session's, so
                // userId, loginMethod and loginId survive every refresh.
                val refreshed = result.value.copy(
                    userId = session.userId,
                    loginMethod = session.loginMethod,
                    loginId = session.loginId,
                )
                // storeSession and clearSession never take the mutex. Calling them while it is
                // held is required, because the mutex is not reentrant.
                storeSession(refreshed)
                Result2.Success(refreshed)
            }

            is Result2.Failure -> {
                clearSession()
                result
            }
        }
    }

    private fun applySession(session: AuthSession, persist: Boolean) {
        preferences.putBoolean("has_chosen_login_or_guest", true)
        if (persist) {
            scope.launch {
                runCatching { tokenStorage.loginWith(session) }
            }
        }
        TelemetryHub.setUserId(session.userId)
        authState.value = SessionState.Granted(session)
        scheduleRefresh(session)
    }

    private suspend fun clearSession() {
        // Cancelled first, so that a scheduled refresh cannot revive a cleared session.
        reEntryJob?.cancel()
        reEntryJob = null
        runCatching { tokenStorage.logout() }
        TelemetryHub.setUserId(null)
        authState.value = SessionState.Denied
    }

    /** Schedules a refresh one minute before [session] expires, if it is still the live session then. */
    private fun scheduleRefresh(session: AuthSession) {
        // Any earlier job is cancelled even when no new one is scheduled, so a replaced session's
        // timer never fires.
        reEntryJob?.cancel()
        // An expiresAt of 0 or Long.MAX_VALUE schedules nothing. With an injected dispatcher,
        // nothing is ever scheduled here.
        if (ownsScope && session.expiresAt > 0L && session.expiresAt != Long.MAX_VALUE) {
            // Example: a session expiring 10 minutes from now waits 600_000 - 60_000 = 540_000 ms.
            // A session already inside its last minute, or past expiry, gets 0 and refreshes at
            // once.
            val delayMillis = (session.expiresAt - clock.now().toEpochMilliseconds() - 60_000L).coerceAtLeast(0L)
            reEntryJob = scope.launch {
                delay(delayMillis)
                val current = (authState.value as? SessionState.Granted)?.session
                // The access token is compared so that a session replaced by a later login or
                // refresh is not refreshed by this stale job.
                if (current != null && current.accessToken == session.accessToken) {
                    refreshSessionToken(current)
                }
            }
        }
    }

    /** True when [session] expires within the next minute. */
    private fun isExpiringSoon(session: AuthSession): Boolean =
        session.expiresAt > 0L && session.expiresAt <= clock.now().toEpochMilliseconds() + 60_000L

    /**
     * Maps stored loginMethod names to analytics provider names. A null or unrecognised value
     * gives "unknown".
     */
    private fun String?.providerName(): String = when (this) {
        "GOOGLE" -> "google"
        "APPLE" -> "apple"
        "OTP_SMS" -> "sms"
        else -> "unknown"
    }

    private companion object
}
