/*
 * Serves as the single sink for push SDK callbacks: each method logs the call, optionally updates
 * state, then wraps its arguments in a PushEvent and hands it to eventFlow. Only the two
 * registration-success callbacks write state, so the StateFlows hold the latest successful values
 * while eventFlow reports every transition. Because this is an object, that state is shared across
 * the whole process. Every emission uses tryEmit, so a callback never suspends or waits on
 * collectors.
 */
package accs.init

import android.util.Log
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Tracks the AGOO device token and the manufacturer registration as state and emits every SDK
 * callback as a [PushEvent].
 *
 * The device token and the manufacturer registration are kept in [StateFlow]s so that late
 * subscribers still see the current value. All callbacks are also emitted on a [SharedFlow]
 * without replay.
 */
object PushEventHandler {
    private val _deviceToken = MutableStateFlow<String?>(null)
    val deviceTokenFlow: StateFlow<String?> = _deviceToken.asStateFlow()

    private val _manufacturerRegistration = MutableStateFlow<ManufacturerRegistration?>(null)
    val manufacturerRegistrationFlow: StateFlow<ManufacturerRegistration?> =
        _manufacturerRegistration.asStateFlow()

    /**
     * With no replay, an event emitted while nobody collects is discarded. If active collectors
     * lag by 16 buffered events, the next tryEmit returns false and that event is lost, because
     * the return value is ignored.
     */
    private val _events = MutableSharedFlow<PushEvent>(
        replay = 0,
        extraBufferCapacity = 16,
    )
    val eventFlow: SharedFlow<PushEvent> = _events.asSharedFlow()

    fun onMessageReceived(messageId: String?, messageBody: String?) {
        // Only whether an id is present and the payload length are logged, so message contents
        // stay out of logcat.
        Log.d(
            "HappyShrimpAgooEventHandler",
            "onMessageReceived: " +
                "messageIdPresent=${!messageId.isNullOrBlank()}, payloadSize=${messageBody?.length ?: 0}",
        )

        // tryEmit is used because these callbacks are plain functions that cannot suspend.
        _events.tryEmit(
            PushEvent.MessageReceived(
                messageId = messageId,
                messageBody = messageBody,
            ),
        )
    }

    /**
     * A failure leaves any previously stored device token in place.
     */
    fun onRegisterFailure(errCode: String?, errDesc: String?) {
        Log.e("HappyShrimpAgooEventHandler", "onRegisterFailure: errCode=$errCode, errDesc=$errDesc")

        _events.tryEmit(
            PushEvent.RegisterFailure(
                errCode = errCode,
                errDesc = errDesc,
            ),
        )
    }

    fun onServiceRegistered(registrationId: String?) {
        Log.d("HappyShrimpAgooEventHandler", "onServiceRegistered: registrationId=${registrationId.shortPushToken()}")

        _events.tryEmit(
            PushEvent.ServiceRegistered(
                registrationId = registrationId,
            ),
        )
    }

    fun onServiceUnregistered(registrationId: String?) {
        Log.d("HappyShrimpAgooEventHandler", "onServiceUnregistered: registrationId=${registrationId.shortPushToken()}")

        _events.tryEmit(
            PushEvent.ServiceUnregistered(
                registrationId = registrationId,
            ),
        )
    }

    fun onServiceError(errorId: String?) {
        Log.e("HappyShrimpAgooEventHandler", "onServiceError: errorId=$errorId")

        _events.tryEmit(
            PushEvent.ServiceError(
                errorId = errorId,
            ),
        )
    }

    /**
     * The token is stored before the event is emitted.
     */
    fun onRegisterSuccess(deviceToken: String?) {
        Log.d("HappyShrimpAgooEventHandler", "onRegisterSuccess: deviceToken=${deviceToken.shortPushToken()}")

        // Writing state first means a collector reacting to RegisterSuccess already sees the new
        // token in deviceTokenFlow.value. A null token clears the state. A repeated equal token
        // does not notify state collectors, because StateFlow skips equal values, but the event is
        // still emitted.
        _deviceToken.value = deviceToken

        _events.tryEmit(
            PushEvent.RegisterSuccess(
                deviceToken = deviceToken,
            ),
        )
    }

    /**
     * The vendor registration is kept apart from the AGOO device token.
     */
    fun onManufacturerRegistered(vendor: String, registrationId: String) {
        // Only the vendor is logged; the registration id is not written to the log.
        Log.d("HappyShrimpAgooEventHandler", "onManufacturerRegistered: vendor=$vendor")

        // Data class equality makes a repeated identical registration invisible to state
        // collectors, while eventFlow still receives it.
        _manufacturerRegistration.value = ManufacturerRegistration(
            vendor = vendor,
            registrationId = registrationId,
        )

        _events.tryEmit(
            PushEvent.ManufacturerRegistered(
                vendor = vendor,
                registrationId = registrationId,
            ),
        )
    }

    /**
     * A failure does not clear the stored manufacturer registration, so an earlier success stays
     * visible in manufacturerRegistrationFlow.
     */
    fun onManufacturerRegisterFailure(vendor: String, errorCode: Int, errorMessage: String?) {
        Log.e(
            "HappyShrimpAgooEventHandler",
            "onManufacturerRegisterFailure: " +
                "vendor=$vendor, errorCode=$errorCode, error=$errorMessage",
        )

        _events.tryEmit(
            PushEvent.ManufacturerRegisterFailure(
                vendor = vendor,
                errorCode = errorCode,
                errorMessage = errorMessage,
            ),
        )
    }
}
