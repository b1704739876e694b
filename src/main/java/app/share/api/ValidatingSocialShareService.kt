package app.share.api

import app.share.result.AppError
import app.share.result.Result2

/**
 * Validates [SocialShareRequest] before delegating to the underlying service.
 * Blank requestId or landingUrl is rejected immediately without calling the delegate.
 */
class ValidatingSocialShareService(
    private val delegate: ShareService,
) : ShareService {

    /**
     * Not validated; support is answered by the delegate alone.
     */
    override fun isSupported(channel: SharePlatform): Boolean =
        delegate.isSupported(channel)

    override fun createTask(
        request: SocialShareRequest,
        listener: ShareResultListener,
    ): Result2<Unit> {
        // isBlank also rejects whitespace-only values. requestId is checked first, so a request
        // with both fields blank reports only requestId.
        if (request.requestId.isBlank()) {
            return Result2.Failure(
                AppError.ValidationError("requestId", "requestId must not be blank"),
            )
        }
        if (request.landingUrl.isBlank()) {
            return Result2.Failure(
                AppError.ValidationError("landingUrl", "landingUrl must not be blank"),
            )
        }
        return delegate.createTask(request, listener)
    }
}
