/*
 * Models each push SDK callback as an immutable data class under one sealed interface, so a
 * collector can branch over every case exhaustively with a when expression. Nearly all fields are
 * nullable because the callback arguments arrive that way; the manufacturer events alone carry
 * non-null vendor and registration values.
 */
package accs.init

/**
 * Events emitted for the AGOO SDK callbacks. They are not replayed to late subscribers.
 */
sealed interface PushEvent {
    data class MessageReceived(
        val messageId: String?,
        val messageBody: String?,
    ) : PushEvent

    data class ServiceRegistered(
        val registrationId: String?,
    ) : PushEvent

    data class ServiceUnregistered(
        val registrationId: String?,
    ) : PushEvent

    data class ServiceError(
        val errorId: String?,
    ) : PushEvent

    data class RegisterFailure(
        val errCode: String?,
        val errDesc: String?,
    ) : PushEvent

    data class RegisterSuccess(
        val deviceToken: String?,
    ) : PushEvent

    data class ManufacturerRegistered(
        val vendor: String,
        val registrationId: String,
    ) : PushEvent

    /**
     * The error code here is an Int, while RegisterFailure carries its code as a nullable String.
     */
    data class ManufacturerRegisterFailure(
        val vendor: String,
        val errorCode: Int,
        val errorMessage: String?,
    ) : PushEvent
}
