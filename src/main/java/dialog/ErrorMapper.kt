/*
 * Maps an AppError to a page LoadState, treating a timeout anywhere in an unknown error's cause
 * chain as a network error. ErrorMapper offers the same mapping as plain functions.
 */
package dialog

import app.share.result.AppError

/**
 * Checks at most 8 levels of causes, so a cyclic chain cannot loop forever. Matching is by simple
 * class name, so a class with one of these names counts whatever its package.
 */
private fun isTimeoutException(error: Throwable?): Boolean {
    var current = error
    var depth = 0
    while (current != null && depth < 8) {
        if (current::class.simpleName in setOf(
                "SocketTimeoutException",
                "ConnectTimeoutException",
                "HttpRequestTimeoutException"
            )
        ) return true
        current = current.cause
        depth++
    }
    return false
}

/**
 * 把 AppError 映射为页面 loadState，超时类异常按网络错误处理。
 */
fun AppError.toErrorKind(): LoadState = when (this) {
    is AppError.NetworkError -> LoadState.NetworkError
    is AppError.UnknownError ->
        if (isTimeoutException(cause)) LoadState.NetworkError else LoadState.Error

    is AppError.ApiBusiness,
    is AppError.HttpError,
    is AppError.ValidationError,
    is AppError.UnauthorizedError,
    is AppError.AccountDeactivated -> LoadState.Error
}

/** Call form of [toErrorKind] that takes the error as its argument. */
object ErrorMapper {
    fun toErrorKind(error: AppError): LoadState = error.toErrorKind()

    /**
     * Gives the same result as toErrorKind.
     */
    fun toLoadState(error: AppError): LoadState = error.toErrorKind()
}
