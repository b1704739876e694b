package app.share.result

import io.ktor.client.plugins.ResponseException
import io.ktor.http.HttpStatusCode
import java.io.IOException
import java.nio.channels.UnresolvedAddressException

/**
 * Why a call failed. The set of cases is closed: mappers elsewhere list every case without an
 * else branch, so a new case has to be mapped there too.
 */
sealed class AppError {
    abstract val message: String

    /** The exception behind the error, if there was one. */
    open val cause: Throwable? = null

    /** An error that carries a server or SDK error code. */
    interface Coded {
        val code: String
    }

    /** The request did not reach the server: no connection, host not found, I/O failure. */
    data class NetworkError(
        override val message: String,
        override val cause: Throwable? = null,
    ) : AppError()

    /** The server answered with an HTTP error [status]. */
    data class HttpError(
        val status: Int,
        override val message: String,
        override val cause: Throwable? = null,
    ) : AppError()

    /** The server answered, but its envelope reported failure with [code]. */
    data class ApiBusiness(
        override val code: String,
        override val message: String,
    ) : AppError(), Coded

    /** No valid session, or the server answered 401. */
    data class UnauthorizedError(
        override val message: String = "Unauthorized",
    ) : AppError()

    /** The input in [field] was rejected before any request was made. */
    data class ValidationError(
        val field: String,
        override val message: String,
    ) : AppError()

    data class UnknownError(
        override val message: String,
        override val cause: Throwable? = null,
    ) : AppError()

    /**
     * The account is being deleted; signing in again needs [reactivateToken] within
     * [remainingDays].
     */
    data class AccountDeactivated(
        val reactivateToken: String,
        val remainingDays: Int,
    ) : AppError() {
        override val message: String
            get() = "Account deactivated"
    }

    /**
     * The user-facing form. A business error shows the server's message when it sent one; every
     * other case shows the text of its [ErrorCode].
     */
    fun toDisplayError(): DisplayError = when (this) {
        is NetworkError -> DisplayError(ErrorCode.NETWORK)
        is HttpError -> DisplayError(ErrorCode.HTTP)
        is ApiBusiness ->
            if (message.isNotBlank()) {
                DisplayError(ErrorCode.API_BUSINESS, serverMessage = message)
            } else {
                DisplayError(ErrorCode.REQUEST_FAILED_CODE)
            }
        is UnauthorizedError, is AccountDeactivated -> DisplayError(ErrorCode.UNAUTHORIZED)
        is ValidationError -> DisplayError(ErrorCode.GENERIC_VALIDATION)
        is UnknownError -> DisplayError(ErrorCode.UNKNOWN)
    }

    /** The same value as [toDisplayError]. */
    val displayError: DisplayError
        get() = toDisplayError()

    /** The shared Throwable mapping that playlist and lyrics requests use. */
    object PlaylistErrorMapper {
        fun map(throwable: Throwable): AppError = fromThrowable(throwable)

        fun fromThrowable(throwable: Throwable): AppError = Companion.fromThrowable(throwable)
    }

    companion object {
        /**
         * Maps an exception no earlier catch handled: an HTTP error response keeps its status
         * (401 is unauthorized), I/O and unresolved hosts are network errors, anything else is
         * unknown.
         */
        fun fromThrowable(throwable: Throwable): AppError = when (throwable) {
            is ResponseException ->
                if (throwable.response.status == HttpStatusCode.Unauthorized) {
                    UnauthorizedError()
                } else {
                    HttpError(throwable.response.status.value, throwable.message.orEmpty(), throwable)
                }
            is IOException, is UnresolvedAddressException ->
                NetworkError(throwable.message.orEmpty(), throwable)
            else -> UnknownError(throwable.message ?: throwable::class.java.simpleName, throwable)
        }

        fun from(throwable: Throwable): AppError = fromThrowable(throwable)

        fun map(throwable: Throwable): AppError = fromThrowable(throwable)

        fun toAppError(throwable: Throwable): AppError = fromThrowable(throwable)

        // Other names some callers build the cases by.

        fun Api(code: String, message: String): AppError = ApiBusiness(code, message)

        fun ApiError(code: String, message: String): AppError = ApiBusiness(code, message)

        fun ApiBusinessError(code: String, message: String): AppError = ApiBusiness(code, message)

        fun Http(status: Int, message: String, cause: Throwable? = null): AppError =
            HttpError(status, message, cause)

        fun Network(message: String, cause: Throwable? = null): AppError = NetworkError(message, cause)

        fun Unauthorized(): AppError = UnauthorizedError()

        fun Unexpected(message: String, cause: Throwable? = null): AppError = UnknownError(message, cause)

        fun Parse(message: String, cause: Throwable? = null): AppError = UnknownError(message, cause)

        fun ParseError(message: String, cause: Throwable? = null): AppError = UnknownError(message, cause)
    }
}
