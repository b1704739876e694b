package com.fenridor.music.android.feature.web.jsbridge

import tk.k_2

data class JsBridgeResult(
    val success: Boolean,
    val data: k_2? = null,
    val message: String? = null,
    val code: String? = null,
) {
    companion object {
        /**
         * A success never carries a message or code.
         */
        fun success(data: k_2? = null): JsBridgeResult {
            return JsBridgeResult(success = true, data = data)
        }

        /**
         * A failure can still return data alongside its message and code.
         */
        fun failure(
            message: String? = null,
            code: String? = null,
            data: k_2? = null,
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
