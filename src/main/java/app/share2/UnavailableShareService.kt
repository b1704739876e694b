/*
 * Fallback ShareService that reports no channel as supported and never creates a task.
 */
package app.share2

import app.share.api.ShareResultListener
import app.share.api.SharePlatform
import app.share.api.ShareService
import app.share.api.SocialShareRequest
import app.share.result.AppError
import app.share.result.Result2 as Result

internal object UnavailableShareService : ShareService {
    override fun isSupported(channel: SharePlatform): Boolean = false

    /**
     * Returns a failure result rather than throwing, and never calls the listener.
     */
    override fun createTask(request: SocialShareRequest, listener: ShareResultListener): Result<Unit> =
        Result.Failure(AppError.UnknownError("social share unavailable"))
}
