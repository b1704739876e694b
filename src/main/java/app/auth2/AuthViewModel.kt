/*
 * Runs the SMS one-time-code login and the reactivation-token login. It exposes the screen state
 * as a StateFlow and one-off outcomes as a SharedFlow of LoginEvent, and it calls AuthRepository
 * inside its own coroutine scope. The input handlers clean digits into LoginUiState. requestOtp,
 * submitOtp and reactivateLogin all go through launchRequest, which marks one method busy, cancels
 * the previous request, and lets only the newest request clear the busy flag. A per-phone cooldown
 * tracker, read by a one-second polling job, keeps otpCooldownSecondsLeft current. Each repository
 * call is wrapped by logRequest and logResult, which share a trace id and the measured latency.
 */
package app.auth2

import app.analytics2.AnalyticsEvents
import app.analytics2.BusinessTelemetryEvent
import app.analytics2.DiagnosticLogEntry
import app.analytics2.EventType
import app.analytics2.LogLevel2
import app.analytics2.TelemetryFormatter
import app.analytics2.TelemetryHub
import app.auth.data.AuthRepository
import clock.AppClock
import clock.DefaultAppClock
import app.devicephone.AuthSession
import app.devicephone.Country
import app.devicephone.LoginProvider
import kotlin.coroutines.coroutineContext
import kotlin.random.Random
import kotlin.time.TimeSource
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import app.share.result.AppError
import app.share.result.DisplayError
import app.share.result.ErrorCode
import app.share.result.Result2

/**
 * Business shell: owns auth flows, calls [AuthRepository], drives [LoginUiState].
 */
class AuthViewModel(
    private val repository: AuthRepository,
    dispatcher: CoroutineDispatcher? = null,
    clock: AppClock? = null,
) {
    /**
     * SupervisorJob keeps one failed child from cancelling its siblings. With no dispatcher given,
     * work runs on Dispatchers.Default.
     */
    private val scope = CoroutineScope(SupervisorJob() + (dispatcher ?: Dispatchers.Default))
    /**
     * When capabilities lock the phone country, selectCountry does nothing.
     */
    private val blocked = repository.capabilities.phoneCountryLocked

    private val state = MutableStateFlow(LoginUiState.fromCapabilities(repository.capabilities))
    val stateFlow: StateFlow<LoginUiState> = state.asStateFlow()

    private val countryState = MutableStateFlow(state.value.phoneCountry)
    private val countryFlow = countryState.asStateFlow()

    /**
     * Replay is zero, so events emitted while no collector is active are lost. The extra buffer
     * lets tryEmit succeed without suspending until eight events wait for a slow collector.
     */
    private val events = MutableSharedFlow<LoginEvent>(extraBufferCapacity = 8)
    val getEvents: SharedFlow<LoginEvent> = events.asSharedFlow()

    /**
     * activeJob is the single in-flight repository request, and pollJob is the cooldown countdown.
     * requestSeq counts launches and is also bumped by clearOtp.
     */
    private var activeJob: Job? = null
    private var pollJob: Job? = null
    private var requestSeq = 0
    /**
     * Cooldowns are keyed by the full "+<dialCode><digits>" string, so each number has its own
     * wait.
     */
    private val tracker = OtpCooldownTimer(clock ?: DefaultAppClock)

    fun selectCountry(country: Country) {
        // Changes are refused during a request. The phone input is cleared because its digits may
        // not fit the new country, and polling restarts because the cooldown key includes the dial
        // code.
        if (blocked || state.value.activeMethod != null) return
        state.update { it.copy(phoneCountry = country, phoneInput = "") }
        restartPolling()
    }

    fun onPhoneChanged(value: String) {
        if (state.value.activeMethod != null) return
        // For example, "(555) 12-34" with phoneLength 7 becomes "5551234".
        val digits = value.digitsOnly().take(state.value.phoneLength)
        // Only an error belonging to the SMS method is cleared. Errors for other providers stay.
        state.update { it.copy(phoneInput = digits, error = it.error?.takeIf { e -> e.forMethod != LoginProvider.OTP_SMS }) }
        restartPolling()
    }

    fun onCodeChanged(value: String) {
        if (state.value.activeMethod != null) return
        val sanitized = value.digitsOnly().take(state.value.otpLength)
        // Input that cleans to the current code is ignored, so re-entering the same code does not
        // submit it again.
        if (sanitized == state.value.otpInput) return
        state.update { it.copy(otpInput = sanitized, error = it.error?.takeIf { e -> e.forMethod != LoginProvider.OTP_SMS }) }
        // Submits automatically once the code reaches otpLength, but only after requestOtp has
        // stored a request id.
        if (state.value.otpRequestId != null && state.value.isOtpComplete) submitOtp()
    }

    fun requestOtp() {
        if (state.value.activeMethod != null) return
        // Refreshing first reloads the tracker's value for the current number, so the check below
        // sees an up-to-date cooldown.
        restartPolling()
        if (state.value.otpCooldownSecondsLeft > 0) return
        launchRequest(LoginProvider.OTP_SMS, isOtpRequest = true) {
            val snap = state.value
            val phone = snap.phoneInput.trim()
            if (phone.isBlank()) return@launchRequest reportError(LoginProvider.OTP_SMS, DisplayError(ErrorCode.PHONE_REQUIRED))
            if (!snap.isPhoneValid) return@launchRequest reportError(LoginProvider.OTP_SMS, DisplayError(ErrorCode.PHONE_INVALID))

            // For example, dial code 44 and phone "7700900" give "+447700900", the same shape
            // restartPolling uses as the cooldown key.
            val mobile = "+${snap.phoneCountry.dialCode}$phone"
            val traceId = logRequest("auth_otp_request", LoginProvider.OTP_SMS)
            val t0 = TimeSource.Monotonic.markNow()
            val result = repository.requestOtp(mobile)
            // If a newer request or clearOtp cancelled this job during the call, the response is
            // dropped so stale data cannot overwrite state.
            if (!coroutineContext.isActive) return@launchRequest
            when (result) {
                is Result2.Success -> {
                    logResult("auth_otp_request_result", LoginProvider.OTP_SMS, traceId, t0.elapsedNow().inWholeMilliseconds)
                    val payload = result.value
                    // The old code is cleared and the new request id is stored, because submitOtp
                    // needs that id.
                    state.update { it.copy(otpInput = "", error = null, otpRequestId = payload.requestId) }
                    // Starts this number's cooldown with the server-given seconds and begins the
                    // visible countdown.
                    saveAndRestart(mobile, payload.cooldownSeconds)
                }
                is Result2.Failure -> {
                    logResult("auth_otp_request_result", LoginProvider.OTP_SMS, traceId, t0.elapsedNow().inWholeMilliseconds, result.error)
                    // A ValidationError on field "user" counts as a cancellation by the user. It
                    // is logged, but no error or toast is shown.
                    if (result.error is AppError.ValidationError) {
                        (result.error as AppError.ValidationError).field.takeIf { it == "user" }?.let { return@launchRequest }
                    }
                    reportError(LoginProvider.OTP_SMS, result.error.toDisplayError())
                }
            }
        }
    }

    fun clearOtp() {
        // Bumping the sequence before cancelling makes the cancelled job's finally block skip its
        // reset, leaving the state to the update below.
        requestSeq++
        activeJob?.cancel()
        state.update { it.copy(activeMethod = null, error = null, otpInput = "", otpRequestId = null, isRequestingOtp = false) }
    }

    fun submitOtp() {
        if (state.value.activeMethod != null) return
        launchRequest(LoginProvider.OTP_SMS) {
            val snap = state.value
            val mobile = "+${snap.phoneCountry.dialCode}${snap.phoneInput.trim()}"
            val code = snap.otpInput.trim()
            // Verification needs the request id from requestOtp. Without it, the user is told to
            // request a code first.
            val requestId = snap.otpRequestId ?: return@launchRequest reportError(LoginProvider.OTP_SMS, DisplayError(ErrorCode.OTP_REQUEST_FIRST))
            if (!snap.isOtpComplete) return@launchRequest reportError(LoginProvider.OTP_SMS, DisplayError(ErrorCode.OTP_REQUIRED))

            TelemetryHub.track(AnalyticsEvents.loginAction("sms_verify", channelName(LoginProvider.OTP_SMS)))
            val traceId = logRequest("auth_login_attempt", LoginProvider.OTP_SMS)
            val t0 = TimeSource.Monotonic.markNow()
            val result = repository.verifyOtp(mobile, code, requestId)
            if (!coroutineContext.isActive) return@launchRequest
            when (result) {
                is Result2.Success -> {
                    logResult("auth_login_result", LoginProvider.OTP_SMS, traceId, t0.elapsedNow().inWholeMilliseconds, session = result.value)
                    // On success, only SessionEstablished is emitted. The busy flag is cleared by
                    // launchRequest's finally block.
                    emitDismiss()
                }
                is Result2.Failure -> {
                    logResult("auth_login_result", LoginProvider.OTP_SMS, traceId, t0.elapsedNow().inWholeMilliseconds, result.error)
                    handleFailure(LoginProvider.OTP_SMS, result.error)
                }
            }
        }
    }

    /** Reactivation token login. */
    fun reactivateLogin(reactivateToken: String) {
        if (state.value.activeMethod != null) return
        // Uses OTP_SMS as the busy method and error slot, while telemetry logs the channel
        // "reactivate" with no provider.
        launchRequest(LoginProvider.OTP_SMS) {
            val traceId = logRequest("auth_login_attempt", null, "reactivate")
            val t0 = TimeSource.Monotonic.markNow()
            when (val result = repository.loginWithCode(reactivateToken)) {
                is Result2.Success -> {
                    logResult("auth_login_result", null, traceId, t0.elapsedNow().inWholeMilliseconds, channelOverride = "reactivate", session = result.value)
                    emitDismiss()
                }
                is Result2.Failure -> {
                    logResult("auth_login_result", null, traceId, t0.elapsedNow().inWholeMilliseconds, result.error, channelOverride = "reactivate")
                    handleFailure(LoginProvider.OTP_SMS, result.error)
                }
            }
        }
    }

    private fun restartPolling() {
        pollJob?.cancel()
        // The key is rebuilt from the current input each time, so editing the phone number
        // switches to that number's cooldown.
        val phoneKey = "+${state.value.phoneCountry.dialCode}${state.value.phoneInput}"
        val initialSeconds = tracker.remainingSeconds(phoneKey)
        state.update { it.copy(otpCooldownSecondsLeft = initialSeconds) }
        // No cooldown means no polling job is started.
        if (initialSeconds == 0) return
        pollJob = scope.launch {
            var remaining = initialSeconds
            // The loop re-reads the tracker each second instead of counting down itself, so delay
            // drift does not build up. It ends when the tracker reports 0.
            while (remaining > 0) {
                delay(1000L)
                remaining = tracker.remainingSeconds(phoneKey)
                state.update { it.copy(otpCooldownSecondsLeft = remaining) }
            }
        }
    }

    private fun launchRequest(method: LoginProvider, isOtpRequest: Boolean = false, block: suspend () -> Unit) {
        // For example, request A gets seq 1 and request B gets seq 2 and cancels A. A's finally
        // block sees 1 ≠ 2 and leaves B's busy state alone.
        val seq = ++requestSeq
        activeJob?.cancel()
        // The busy state is set before launching, so the activeMethod guards reject repeated taps
        // at once.
        state.update { it.copy(activeMethod = method, isRequestingOtp = isOtpRequest) }
        activeJob = scope.launch {
            try {
                block()
            } finally {
                // Only the latest request may reset the busy state.
                if (seq == requestSeq) {
                    state.update { it.copy(activeMethod = null, isRequestingOtp = false) }
                }
            }
        }
    }

    private fun saveAndRestart(phone: String, seconds: Int) {
        tracker.startCooldown(phone, seconds)
        restartPolling()
    }

    private fun reportError(method: LoginProvider, error: DisplayError) {
        state.update { it.copy(error = LoginUiError(method, error)) }
        // Errors for OTP_SMS also raise a toast event, besides being stored in state.
        if (method == LoginProvider.OTP_SMS) events.tryEmit(LoginEvent.ShowToast(error))
    }

    private fun handleFailure(method: LoginProvider, error: AppError) {
        // A deactivated account yields an event with its reactivation token and remaining days
        // instead of an on-screen error.
        when (error) {
            is AppError.AccountDeactivated -> events.tryEmit(
                LoginEvent.AccountDeactivated(error.reactivateToken, error.remainingDays),
            )
            else -> reportError(method, error.toDisplayError())
        }
    }

    private fun emitDismiss() {
        events.tryEmit(LoginEvent.SessionEstablished)
    }

    private fun logRequest(event: String, method: LoginProvider?, channelOverride: String? = null): String {
        val channel = channelOverride ?: channelName(method)
        // Random digits that tie the request log to its result log.
        val traceId = "auth-" + Random.nextLong().toString().replace("-", "").takeLast(12)
        TelemetryHub.track(
            BusinessTelemetryEvent(
                eventId = event,
                type = EventType.Click,
                dimensions = mapOf("c1" to channel),
                extras = mapOf("trace_id" to traceId),
            ),
        )
        TelemetryHub.recordEntry(
            DiagnosticLogEntry(
                level = LogLevel2.Info,
                tag = "AuthFlow",
                event = event,
                stage = "request",
                result = "started",
                traceId = traceId,
                attributes = mapOf("method" to channel),
            ),
        )
        return traceId
    }

    private fun logResult(
        event: String,
        method: LoginProvider?,
        traceId: String,
        elapsedMs: Long,
        error: AppError? = null,
        channelOverride: String? = null,
        session: AuthSession? = null,
    ) {
        val channel = channelOverride ?: channelName(method)
        // Uses the same "user" validation rule as requestOtp, so user cancellations are logged as
        // "cancelled" rather than "failed".
        val cancelled = (error as? AppError.ValidationError)?.field == "user"
        val outcome = when {
            error == null -> "success"
            cancelled -> "cancelled"
            else -> "failed"
        }
        val category = error?.let { TelemetryFormatter.errorCategory(it) } ?: "none"
        TelemetryHub.track(
            BusinessTelemetryEvent(
                eventId = event,
                type = EventType.System,
                dimensions = mapOf(
                    "c1" to outcome,
                    "c2" to channel,
                    "c3" to category,
                    "c4" to elapsedMs.coerceAtLeast(0).toString(),
                ),
                extras = mapOf("trace_id" to traceId),
            ),
        )
        // Only login results send the auth-result event. isNewUser picks "register" over "login",
        // and a registration event follows only for a successful new user.
        if (event == "auth_login_result") {
            val isNew = session?.isNewUser == true
            TelemetryHub.track(
                AnalyticsEvents.authResult(
                    action = if (isNew) "register" else "login",
                    method = channel,
                    status = if (error != null) "fail" else "success",
                    failureCode = errorCategory(error),
                    tokenFailTriggerLogin = false,
                ),
            )
            if (isNew && error == null) {
                TelemetryHub.track(AnalyticsEvents.trackRegisterSuccess())
            }
        }
        TelemetryHub.recordEntry(
            DiagnosticLogEntry(
                level = if (error != null && !cancelled) {
                    LogLevel2.Warn
                } else {
                    LogLevel2.Info
                },
                tag = "AuthFlow",
                event = event,
                stage = "response",
                result = outcome,
                traceId = traceId,
                attributes = mapOf(
                    "method" to channel,
                    "error_category" to category,
                    "latency_ms" to elapsedMs.coerceAtLeast(0).toString(),
                ),
            ),
        )
    }

    private fun channelName(method: LoginProvider?): String = when (method) {
        LoginProvider.OTP_SMS -> "sms"
        LoginProvider.GOOGLE -> "google"
        LoginProvider.APPLE -> "apple"
        null -> "unknown"
    }

    /**
     * An ApiBusiness error reports its own code unless that code is blank. So failureCode can
     * differ from the c3 category, which always comes from TelemetryFormatter.
     */
    private fun errorCategory(error: AppError?): String = when (error) {
        null -> "none"
        is AppError.ApiBusiness -> error.code.ifBlank { TelemetryFormatter.errorCategory(error) }
        else -> TelemetryFormatter.errorCategory(error)
    }

    /**
     * Cancels every in-flight request and the countdown. The view model is not meant to be used
     * after this.
     */
    fun close() {
        scope.cancel()
    }

    /**
     * Keeps only ASCII 0–9. Other characters, including non-ASCII digits, are dropped.
     */
    private fun String.digitsOnly(): String = buildString {
        this@digitsOnly.forEach { if (it in '0'..'9') append(it) }
    }

    private companion object
}
