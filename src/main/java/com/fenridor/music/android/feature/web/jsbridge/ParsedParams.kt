package com.fenridor.music.android.feature.web.jsbridge

import kotlinx.serialization.json.JsonElement

/** Result of parsing JSON parameters received from JavaScript. */
internal sealed interface ParsedParams {
    /** Params parsed successfully; null means the call has no parameter payload. */
    data class Success(val params: JsonElement?) : ParsedParams

    /** Params were malformed JSON. */
    data class Failure(val message: String) : ParsedParams
}
