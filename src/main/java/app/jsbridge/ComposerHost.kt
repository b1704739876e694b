package app.jsbridge

import com.fenridor.music.android.feature.web.jsbridge.JsBridgeResult
import kotlinx.serialization.json.JsonElement

/**
 * A native method the page can call through the JS bridge. [handle] gets the call's parsed params
 * (null when the page sent none) and its call id, and answers once through [responder]; later
 * answers are ignored by the session.
 */
fun interface ComposerHost {
    fun handle(params: JsonElement?, callId: String, responder: (JsBridgeResult) -> Unit)
}
