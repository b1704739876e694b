/*
 * Turns an AppError into the LoadState that refresh shows when loading fails.
 */
package app.list

import app.share.result.AppError

/**
 * Network errors get their own state, and every other error becomes LoadState.Error.
 */
fun AppError.toPhase(): LoadState = when (this) {
    is AppError.NetworkError -> LoadState.NetworkError(toDisplayError())
    else -> LoadState.Error(toDisplayError())
}
