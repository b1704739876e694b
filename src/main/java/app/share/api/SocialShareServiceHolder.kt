package app.share.api

/**
 * Holds the active [ShareService] singleton, defaulting to [NoOpSocialShareService].
 */
object SocialShareServiceHolder {
    /**
     * Volatile so an install on one thread is seen by readers on other threads; there is no lock
     * around read-then-call.
     */
    @Volatile
    var service: ShareService = NoOpSocialShareService
}
