/*
 * Links one WebView's page to native handlers in both directions. Native-to-page calls from callJs
 * wait in a bounded queue until the page is ready, either through onJSReady or a fallback timer
 * after page finish, and then run through executeCall on the WebView's thread. Page-to-native
 * calls arrive at callNative, find a registered handler and answer through triggerJsCallback with
 * the page's callId. The lock guards the handler map, the queue and both flags, because
 * JS-interface and UI threads both touch them, and queued callbacks run only after the lock is
 * left.
 */
package com.fenridor.music.android.feature.web.jsbridge

import android.webkit.JavascriptInterface
import android.webkit.WebView
import app.jsbridge.ComposerHost
import app.jsbridge.JsBridgeHandler
import kotlinx.serialization.json.JsonElement
import app.log.AppLogger
import java.lang.ref.WeakReference
import java.util.ArrayDeque
import java.util.concurrent.atomic.AtomicBoolean

internal class JsBridgeSession(
    webView: WebView,
    initialHandlers: Collection<JsBridgeHandler>,
) {
    private val lock = Any()
    /**
     * A weak reference, so once the WebView is collected, calls either get releasedResult or are
     * dropped.
     */
    private val webViewRef = WeakReference(webView)
    private val handlers = linkedMapOf<String, ComposerHost>()
    private val pendingCalls = ArrayDeque<PendingCall>()
    /**
     * A single Runnable instance, so removeCallbacks can cancel exactly the pending fallback.
     */
    private val readyFallback = Runnable { markJavaScriptReady("page-finished-timeout") }
    private var isJavaScriptReady = false
    private var isReleased = false

    init {
        initialHandlers.forEach(::registerHandler)
    }

    fun registerHandler(handler: JsBridgeHandler) {
        // callNative handles this name itself before any lookup, so a handler stored under it
        // would never run.
        if (handler.methodName == "onJSReady") {
            AppLogger.warn(TAG, "onJSReady is reserved by the bridge")
            return
        }
        synchronized(lock) {
            if (isReleased) {
                return
            }
            val previous = handlers.put(handler.methodName, handler.method)
            if (previous != null) {
                AppLogger.warn(TAG, "Replacing JS bridge handler: ${handler.methodName}")
            } else {
                AppLogger.debug(TAG, "Registered JS bridge handler: ${handler.methodName}")
            }
        }
    }

    fun unregisterHandler(methodName: String) {
        synchronized(lock) {
            handlers.remove(methodName)
        }
        AppLogger.debug(TAG, "Unregistered JS bridge handler: $methodName")
    }

    /**
     * Before readiness the call is queued; at 64 queued calls the oldest is evicted, so the 65th
     * call fails the first with ErrQueueOverflow. After release, onResult gets ErrReleased.
     */
    fun callJs(
        methodName: String,
        params: JsonElement? = null,
        onResult: ((JsBridgeResult) -> Unit)? = null,
    ) {
        AppLogger.debug(TAG, "callJs method=$methodName")
        val call = PendingCall(methodName, params, onResult)
        // A PendingCall runs now, a Pair means the call was queued (second holds an evicted call), null means released.
        val execution = synchronized(lock) {
            when {
                isReleased -> null
                isJavaScriptReady -> call
                else -> {
                    var overflow: PendingCall? = null
                    if (pendingCalls.size >= MAX_PENDING_CALLS) {
                        overflow = pendingCalls.removeFirst()
                    }
                    pendingCalls.addLast(call)
                    null to overflow
                }
            }
        }
        // This branch runs outside the lock, so executeCall and the callbacks never run while
        // holding it.
        when (execution) {
            is PendingCall -> executeCall(execution)
            is Pair<*, *> -> {
                (execution.second as? PendingCall)?.onResult?.invoke(
                    JsBridgeResult.error("JS bridge pending queue is full", "ErrQueueOverflow"),
                )
            }

            // Only the released branch yields null, because a queued call returns a non-null Pair.
            null -> if (isReleased()) onResult?.invoke(releasedResult())
        }
    }

    /**
     * The page calls this on a JS-interface background thread; every reply goes back through
     * triggerJsCallback keyed by callId, never as a return value.
     */
    @JavascriptInterface
    fun callNative(methodName: String?, rawParams: String?, callId: String?) {
        val resolvedMethodName = methodName.orEmpty()
        val resolvedCallId = callId.orEmpty()
        AppLogger.debug(TAG, "callNative method=$resolvedMethodName callId=$resolvedCallId")
        // With a blank callId the error is still sent, carrying an empty id.
        if (resolvedMethodName.isBlank() || resolvedCallId.isBlank()) {
            triggerJsCallback(
                JsBridgeResult.error("methodName and callId are required", "ErrInvalidCall"),
                resolvedCallId,
            )
            return
        }
        // The readiness handshake is posted to the WebView's thread; if the WebView is already
        // gone, no reply is sent.
        if (resolvedMethodName == "onJSReady") {
            val webView = webViewRef.get()
            if (webView == null) {
                return
            }
            webView.post {
                markJavaScriptReady("h5-ready")
                triggerJsCallback(JsBridgeResult.success(), resolvedCallId)
            }
            return
        }

        val params = when (val parsed = JsBridgeCodec.parseParams(rawParams)) {
            is ParsedParams.Success -> parsed.params
            is ParsedParams.Failure -> {
                triggerJsCallback(
                    JsBridgeResult.error(parsed.message, "ErrInvalidParams"),
                    resolvedCallId,
                )
                return
            }
        }
        // The lookup is done under the lock because registerHandler, unregisterHandler and release
        // can run on other threads.
        val handler = synchronized(lock) {
            if (isReleased) {
                null
            } else {
                handlers[resolvedMethodName]
            }
        }
        if (handler == null) {
            triggerJsCallback(
                JsBridgeResult.error("$resolvedMethodName is not registered", "ErrNotExist"),
                resolvedCallId,
            )
            return
        }

        val webView = webViewRef.get() ?: return
        // The handler runs on the WebView's thread, and its completion callback may fire later
        // from anywhere.
        webView.post {
            // Whichever of completion, timeout or failure comes first answers the call; later ones are ignored.
            val completed = AtomicBoolean(false)
            val timeout = Runnable {
                if (completed.compareAndSet(false, true)) {
                    AppLogger.warn(TAG, "JS bridge handler timed out: $resolvedMethodName")
                    triggerJsCallback(
                        JsBridgeResult.error("$resolvedMethodName timed out", "ErrTimeout"),
                        resolvedCallId,
                    )
                }
            }
            // If the handler does not complete within 30 s, ErrTimeout is sent, and a later
            // completion is only logged as a duplicate.
            webView.postDelayed(timeout, HANDLER_TIMEOUT_MILLIS)
            try {
                handler.handle(params, resolvedCallId) { result ->
                    if (completed.compareAndSet(false, true)) {
                        webView.removeCallbacks(timeout)
                        triggerJsCallback(result, resolvedCallId)
                    } else {
                        AppLogger.warn(TAG, "Ignoring duplicate JS bridge completion: $resolvedMethodName")
                    }
                }
            } catch (throwable: Throwable) {
                // The compare-and-set keeps a handler that completed and then threw from answering
                // twice.
                webView.removeCallbacks(timeout)
                if (completed.compareAndSet(false, true)) {
                    AppLogger.error(TAG, "JS bridge handler failed: $resolvedMethodName", throwable)
                    triggerJsCallback(
                        JsBridgeResult.error(throwable.message ?: "Native handler failed", "ErrNative"),
                        resolvedCallId,
                    )
                }
            }
        }
    }

    /**
     * Queued calls belong to the old page and fail with ErrNavigation. Readiness is reset so new
     * calls queue until the new page is ready, and the old fallback timer is cancelled so it
     * cannot mark the new page ready.
     */
    fun onNavigationStarted() {
        AppLogger.debug(TAG, "onNavigationStarted")
        val calls = synchronized(lock) {
            isJavaScriptReady = false
            webViewRef.get()?.removeCallbacks(readyFallback)
            pendingCalls.toList().also { pendingCalls.clear() }
        }
        val result = JsBridgeResult.error(
            message = "WebView navigated before JavaScript became ready",
            code = "ErrNavigation",
        )
        calls.forEach { it.onResult?.invoke(result) }
    }

    /**
     * Restarts the 15 s fallback on every page finish, so the queue is flushed even if the page
     * never sends onJSReady.
     */
    fun onPageFinished() {
        AppLogger.debug(TAG, "onPageFinished; waiting for onJSReady")
        webViewRef.get()?.apply {
            removeCallbacks(readyFallback)
            postDelayed(readyFallback, READY_FALLBACK_MILLIS)
        }
    }

    /**
     * A second call returns at the check; on the first call handlers and queue are cleared and
     * every queued caller gets ErrReleased.
     */
    fun release() {
        AppLogger.info(TAG, "release")
        val calls = synchronized(lock) {
            if (isReleased) {
                return
            }
            isReleased = true
            isJavaScriptReady = false
            handlers.clear()
            pendingCalls.toList().also { pendingCalls.clear() }
        }
        webViewRef.get()?.removeCallbacks(readyFallback)
        // Afterwards webViewRef.get() is null, so later calls take the released or dropped paths.
        webViewRef.clear()
        val result = releasedResult()
        calls.forEach { it.onResult?.invoke(result) }
    }

    /**
     * Release is checked again inside the post because it can happen between posting and running.
     */
    private fun executeCall(call: PendingCall) {
        val webView = webViewRef.get() ?: run {
            call.onResult?.invoke(releasedResult())
            return
        }
        val script = JsBridgeCodec.buildCallScript(call.methodName, call.params)
        webView.post {
            if (isReleased()) {
                call.onResult?.invoke(releasedResult())
                return@post
            }
            webView.evaluateJavascript(script) { rawResult ->
                call.onResult?.invoke(JsBridgeCodec.parseJsResult(rawResult))
            }
        }
    }

    private fun isReleased(): Boolean = synchronized(lock) { isReleased }

    /**
     * Only the first transition counts: onJSReady and the fallback cannot flush twice, and queued
     * calls run in the order they were added.
     */
    private fun markJavaScriptReady(reason: String) {
        val calls = synchronized(lock) {
            if (isReleased || isJavaScriptReady) {
                return
            }
            isJavaScriptReady = true
            pendingCalls.toList().also { pendingCalls.clear() }
        }
        webViewRef.get()?.removeCallbacks(readyFallback)
        AppLogger.info(TAG, "JavaScript bridge ready reason=$reason pending=${calls.size}")
        calls.forEach(::executeCall)
    }

    private fun releasedResult(): JsBridgeResult = JsBridgeResult.error(
        message = "WebView bridge is no longer available",
        code = "ErrReleased",
    )

    /**
     * The reply is dropped if the WebView is gone, or if release happens before the post runs.
     */
    private fun triggerJsCallback(result: JsBridgeResult, callId: String) {
        val webView = webViewRef.get() ?: return
        val script = JsBridgeCodec.buildCallbackScript(result, callId)
        webView.post {
            if (!isReleased()) {
                webView.evaluateJavascript(script, null)
            }
        }
    }

    private data class PendingCall(
        val methodName: String,
        val params: JsonElement?,
        val onResult: ((JsBridgeResult) -> Unit)?,
    )

    companion object {
        /**
         * The handler timeout is 30 s, the readiness fallback 15 s after page finish, and the
         * queue holds at most 64 calls before eviction.
         */
        private const val HANDLER_TIMEOUT_MILLIS = 30_000L
        private const val READY_FALLBACK_MILLIS = 15_000L
        private const val MAX_PENDING_CALLS = 64
        private const val TAG = "HappyJsBridge"
    }
}
