/*
 * Normalizes share URLs and wraps share error codes as failure results.
 */
package app.share

import app.share.api.ShareErrorCode
import app.share.result.AppError
import app.share.result.Result2

object ShareUrlUtils {
    /**
     * Validate share URL
     */
    fun sanitizeHttpUrl(value: String?): String? {
        return value?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?.takeIf { it.length <= 512 }
            ?.takeIf { it.startsWith("https://", ignoreCase = true) || it.startsWith("http://", ignoreCase = true) }
    }

    fun toErrorResult(errorCode: ShareErrorCode): Result2<Nothing> {
        return Result2.Failure(
            AppError.ApiBusiness(
                code = errorCode.name,
                message = "",
            )
        )
    }
}
