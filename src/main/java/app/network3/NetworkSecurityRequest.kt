package app.network3

/**
 * A request as the security service signs it: [api] is the encoded path, [body] the text body
 * (empty for none, null when it is not text) and [timestampSeconds] the server-synced time.
 */
data class NetworkSecurityRequest(
    val method: String,
    val url: String,
    val api: String,
    val body: String?,
    val timestampSeconds: Long,
)
