/*
 * Classifies API paths; only paths starting with /api/v1/auth/ count as auth.
 */
package app.network3

/**
 * 判断接口路径是否不属于 `/api/v1/auth/` 下的认证接口。
 */
object AuthPathFilter {
    fun isNonAuthApi(api: String): Boolean {
        return !api.startsWith("/api/v1/auth/")
    }
}
