/*
 * Keeps one JsBridgeSession per WebView and exposes it to page scripts under the name "Shrimp".
 * attach creates or reuses the session, and detach removes and releases it. Both methods are
 * synchronized on the object.
 */
package com.fenridor.music.android.feature.web.jsbridge

import android.webkit.WebView
import app.jsbridge.JsBridgeHandler
import app.log.Logger
import java.util.WeakHashMap

object JsBridgeManager {
    /**
     * Weak keys let an entry drop once its WebView is unreachable, even if detach is never called.
     */
    private val sessions = WeakHashMap<WebView, JsBridgeSession>()

    @Synchronized
    internal fun attach(webView: WebView, handlers: Collection<JsBridgeHandler>): JsBridgeSession {
        val existing = sessions[webView]
        if (existing != null) {
            // A repeat attach adds its handlers to the live session instead of binding a second
            // interface.
            handlers.forEach(existing::registerHandler)
            return existing
        }

        val session = JsBridgeSession(webView, handlers)
        webView.addJavascriptInterface(session, "Shrimp")
        sessions[webView] = session
        Logger.d("HappyJsBridge", "Bound WebView interface=Shrimp")
        return session
    }

    @Synchronized
    fun detach(webView: WebView) {
        // When the WebView has no session, the method returns early, so repeated detach calls do
        // nothing.
        val session = sessions.remove(webView) ?: return
        webView.removeJavascriptInterface("Shrimp")
        session.release()
        Logger.d("HappyJsBridge", "Unbound WebView")
    }
}
