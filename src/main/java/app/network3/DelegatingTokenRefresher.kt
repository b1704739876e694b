package app.network3

/**
 * A [TokenRefresher] for the HTTP client made before the session owner exists: it forwards to the
 * provider set later with [setTokenProvider], and has no token until then.
 */
class DelegatingTokenRefresher : TokenRefresher {
    @Volatile
    private var provider: AccessTokenProvider? = null

    fun setTokenProvider(provider: AccessTokenProvider) {
        this.provider = provider
    }

    override suspend fun getAccessToken(): String? = provider?.getAccessToken()

    override suspend fun refreshSession(failedToken: String?): Boolean =
        (provider as? TokenRefresher)?.refreshSession(failedToken) ?: false

    override suspend fun clearSessionFor(userId: String?) {
        (provider as? TokenRefresher)?.clearSessionFor(userId)
    }
}
