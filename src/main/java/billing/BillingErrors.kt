/*
 * Reports whether an error is an API business error whose code, trimmed and upper-cased with the
 * root locale, equals ACCOUNT_MISMATCH; every other error kind gives false.
 */
package billing

import app.share.result.AppError
import java.util.Locale

fun isAccountMismatch(error: AppError): Boolean {
    return error.hasAccountMismatchCode()
}

private fun AppError.hasAccountMismatchCode(): Boolean {
    return when (this) {
        is AppError.ApiBusiness -> code.trim().uppercase(Locale.ROOT) == "ACCOUNT_MISMATCH"
        else -> false
    }
}
