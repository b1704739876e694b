package app.network3

/** An [AccessTokenProvider] that can renew the session when the server refuses its token. */
interface TokenRefresher : AccessTokenProvider {
    /** Renews the session whose access token [failedToken] was refused; true when a usable one is in place. */
    suspend fun refreshSession(failedToken: String?): Boolean

    /** Drops the session whose access token is [userId], when it is still the current one. */
    suspend fun clearSessionFor(userId: String?)
}
