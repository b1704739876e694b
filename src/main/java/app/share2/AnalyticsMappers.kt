/*
 * Turns share enums into lowercase analytics keys and maps an app error onto a share error code.
 * Platform and entry-source keys are the enum name lowercased in the root locale, while status
 * keys use a fixed vocabulary such as success and cancel.
 */
package app.share2

import app.share.api.SharePlatform
import app.share.api.ShareEntrySource
import app.share.api.ShareErrorCode
import app.share.api.ShareStatus
import app.share.result.AppError
import java.util.Locale

internal fun SharePlatform.toKey(): String = name.lowercase(Locale.ROOT)

internal fun ShareStatus.toKey(): String = when (this) {
    ShareStatus.COMPLETED -> "success"
    ShareStatus.CANCELLED -> "cancel"
    ShareStatus.FAILED -> "fail"
    ShareStatus.UNKNOWN -> "unknown"
}

internal fun ShareEntrySource.toKey(): String = name.lowercase(Locale.ROOT)

// Maps an error code carried by the error onto a known ShareErrorCode, defaulting to SDK_LAUNCH_FAILED.
internal fun AppError.toLaunchError(): ShareErrorCode {
    val code = (this as? AppError.Coded)?.code ?: return ShareErrorCode.SDK_LAUNCH_FAILED
    // Matching is by exact, case-sensitive enum name, so a code of "timeout" would not match
    // TIMEOUT.
    return ShareErrorCode.entries.firstOrNull { it.name == code } ?: ShareErrorCode.SDK_LAUNCH_FAILED
}
