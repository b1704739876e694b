/*
 * Normalizes free text and AppError values into short, single-line telemetry strings.
 */
package app.analytics2

import app.share.result.AppError

internal object TelemetryFormatter {
    /**
     * Newlines become spaces before trimming, and the result is capped at 128 chars; blank input
     * yields null.
     */
    fun format(value: String?): String? = value?.replace('\n', ' ')?.replace('\r', ' ')?.trim()?.take(128)?.takeIf { it.isNotEmpty() }

    fun errorCategory(error: AppError): String = when (error) {
        is AppError.NetworkError -> "network"; is AppError.HttpError -> "http_${error.status}"; is AppError.ApiBusiness -> "api_${sanitizeKey(error.code)}"
        is AppError.UnauthorizedError -> "unauthorized"; is AppError.ValidationError -> "validation_${sanitizeKey(error.field)}"
        is AppError.UnknownError -> "unknown"; is AppError.AccountDeactivated -> "account_deactivated"
    }

    /**
     * Example: code "E 42" becomes e_42; other disallowed characters also become underscores,
     * output is capped at 48 chars, and empty input gives unknown.
     */
    private fun sanitizeKey(value: String): String = value.lowercase().map { if (it.isLetterOrDigit() || it == '_' || it == '-') it else '_' }.joinToString("").take(48).ifBlank { "unknown" }
}
