package app.network3

/** The access token sent as `Authorization: Bearer`; null when signed out. */
interface AccessTokenProvider {
    suspend fun getAccessToken(): String?
}
