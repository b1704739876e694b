/*
 * Turns an app error or a backend business code into a DisplayError with an ErrorCode. mapError
 * sends API business errors through mapErrorCode and picks a code for HTTP failures by status.
 * Network, unknown and deactivated-account errors all become the request-failed error.
 */
package music.create

import app.share.result.AppError
import app.share.result.DisplayError
import app.share.result.ErrorCode

object ErrorMapper {
    fun mapError(error: AppError): DisplayError = when (error) {
        is AppError.ApiBusiness -> mapErrorCode(error.code)
        is AppError.HttpError -> when {
            error.status == 401 -> DisplayError(ErrorCode.UNAUTHORIZED)
            // A timeout (408) or any status of 500 or above counts as a failed request; other
            // statuses, such as 404, get the generic submit error.
            error.status == 408 || error.status >= 500 -> requestFailedError()
            else -> genericSubmitError()
        }

        is AppError.NetworkError,
        is AppError.UnknownError,
        is AppError.AccountDeactivated,
            -> requestFailedError()

        is AppError.ValidationError -> DisplayError(ErrorCode.GENERIC_VALIDATION)
        is AppError.UnauthorizedError -> DisplayError(ErrorCode.UNAUTHORIZED)
    }

    fun mapErrorCode(code: String): DisplayError = when (code) {
        "GENERATION_CONCURRENCY_LIMIT" -> DisplayError(ErrorCode.CREATE_CONCURRENCY_LIMIT)
        "CREDITS_INSUFFICIENT" -> DisplayError(ErrorCode.CREATE_CREDITS_INSUFFICIENT)
        "GENERATION_BATCH_SIZE_LIMIT" -> DisplayError(ErrorCode.CREATE_BATCH_SIZE_LIMIT)
        "REFERENCE_TRACK_LIMIT" -> DisplayError(ErrorCode.CREATE_REFERENCE_LIMIT)
        "GENERATION_SUBMIT_INVALID" -> DisplayError(ErrorCode.CREATE_CHECK_INPUT)
        "CONTENT_AUDIT_REJECTED" -> DisplayError(ErrorCode.CREATE_CONTENT_SENSITIVE)
        else -> when {
            // Exact codes are checked first, so any other code ending in _AUDIT_IP, such as
            // "LYRICS_AUDIT_IP", maps to the IP audit error.
            code.endsWith("_AUDIT_IP") -> DisplayError(ErrorCode.CREATE_CONTENT_AUDIT_IP)
            // A business code of "network" is treated like a transport failure; any code not
            // recognised gets the generic submit error.
            code == "network" -> requestFailedError()
            else -> genericSubmitError()
        }
    }

    private fun genericSubmitError(): DisplayError = DisplayError(ErrorCode.CREATE_SUBMIT_GENERIC)

    private fun requestFailedError(): DisplayError = DisplayError(ErrorCode.CREATE_REQUEST_FAILED)
}
