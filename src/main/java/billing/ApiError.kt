package billing

import app.share.result.AppError

/** 将 [AppError] 映射为稳定的字符串键。 */
public fun AppError.toErrorKey(): String = when (this) {
    is AppError.ApiBusiness -> code.ifBlank { "business" }
    is AppError.HttpError -> "http_$status"
    is AppError.UnauthorizedError -> "unauthorized"
    is AppError.NetworkError -> "network"
    is AppError.ValidationError -> "validation"
    is AppError.AccountDeactivated -> "account_deactivated"
    is AppError.UnknownError -> "unknown"
}
