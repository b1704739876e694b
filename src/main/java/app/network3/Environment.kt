/*
 * Lists the three server environments with their gateway base URLs; defaultFor picks staging when
 * asked, otherwise production, never development.
 */
package app.network3

/**
 * 服务端环境及其网关地址。
 */
enum class Environment(
    private val displayName: String,
    val baseUrl: String,
) {
    DEVELOPMENT("Development (daily)", "https://daily-gateway.example/"),
    STAGING("Staging (pre)", "https://pre-gateway.example/"),
    PRODUCTION("Production", "https://gateway.example/"),
    ;

    companion object {
        fun defaultFor(staging: Boolean): Environment =
            if (staging) STAGING else PRODUCTION
    }
}
