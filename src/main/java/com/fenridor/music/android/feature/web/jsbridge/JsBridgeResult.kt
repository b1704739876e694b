/*
 * Carries a bridge call's outcome as a success flag plus optional JSON data, message and code,
 * with companion factories for both outcomes.
 */
package com.fenridor.music.android.feature.web.jsbridge

import kotlinx.serialization.json.JsonElement

data class JsBridgeResult(
    val success: Boolean,
    val data: JsonElement? = null,
    val message: String? = null,
    val code: String? = null,
) {
    companion object {
        /**
         * message and code stay null on success.
         */
        fun success(data: JsonElement? = null): JsBridgeResult {
            return JsBridgeResult(success = true, data = data)
        }

        /**
         * success is always false here, but data can still carry details alongside message and
         * code.
         */
        fun error(
            message: String? = null,
            code: String? = null,
            data: JsonElement? = null,
        ): JsBridgeResult {
            return JsBridgeResult(
                success = false,
                data = data,
                message = message,
                code = code,
            )
        }
    }
}
