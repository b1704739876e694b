/*
 * Fallback share service that reports every channel as unsupported and fails every task without
 * calling the listener.
 */
package app.share.api

import app.share.result.AppError
import app.share.result.Result2

object NoOpSocialShareService : ShareService {
    override fun isSupported(channel: SharePlatform): Boolean = false

    override fun createTask(
        request: SocialShareRequest,
        listener: ShareResultListener,
    ): Result2<Unit> {
        return Result2.Failure(
            AppError.ApiBusiness("SDK_LAUNCH_FAILED", "")
        )
    }
}
