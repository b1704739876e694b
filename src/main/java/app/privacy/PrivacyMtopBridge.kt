/*
 * Gives the privacy-center web page a native Mtop request channel when remote config and the
 * WebView allow it. register() installs a message listener and a document-start script for the
 * allowed origins. Each posted JSON {id, params} is validated in onWebMessage, checked for
 * consent, API and session, then sent by callMtop on IO. The result is returned through
 * window.__hhPrivacyMtopReply, and close() cancels pending work and removes both registrations.
 */
package app.privacy

import android.net.Uri
import android.webkit.WebView
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.ScriptHandler
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import app.AppServices
import app.device2.ConsentStore
import app.devicephone.SessionState
import app.log.Logger
import app.orange.RemoteConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import mtop.gateway.MtopGatewayManager
import mtopsdk.mtop.domain.MethodEnum
import mtopsdk.mtop.domain.MtopRequest
import mtopsdk.mtop.intf.MtopBuilder
import org.json.JSONArray
import org.json.JSONObject
import pl.f_2
import java.net.URLEncoder

class PrivacyMtopBridge(private val webView: WebView) : AutoCloseable {
    /**
     * SupervisorJob keeps one failed request from cancelling the others; Main.immediate keeps
     * WebView access on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var registered = false
    private var scriptHandler: ScriptHandler? = null

    fun register() {
        // If the flag is off or either WebView feature is missing, the bridge stays unregistered
        // and the page gets no native channel.
        if (!RemoteConfig.getBoolean("happyMusicAndroid", "enable_privacy_center_native_mtop", false) ||
            !WebViewFeature.isFeatureSupported("WEB_MESSAGE_LISTENER") ||
            !WebViewFeature.isFeatureSupported("DOCUMENT_START_SCRIPT")) return
        WebViewCompat.addWebMessageListener(webView, "HHPrivacyMtop", PrivacyApiConfig.allowedOrigins,
            ::onWebMessage)
        scriptHandler = WebViewCompat.addDocumentStartJavaScript(webView, PrivacyScripts.script, PrivacyApiConfig.allowedOrigins)
        registered = true
    }

    fun isRegistered(): Boolean = registered
    override fun close() {
        // Cancel first so no in-flight request evaluates a reply after the listener and script are
        // removed.
        scope.cancel()
        if (registered) WebViewCompat.removeWebMessageListener(webView, "HHPrivacyMtop")
        scriptHandler?.remove()
        scriptHandler = null
    }

    private fun onWebMessage(
        view: WebView,
        message: WebMessageCompat,
        origin: Uri,
        isMainFrame: Boolean,
        reply: JavaScriptReplyProxy,
    ) {
        val currentUrl = webView.url
        // Only the main frame of the exact privacy page URL, from a listed origin, is served; the
        // origin is compared without a trailing slash.
        if (!isMainFrame || !PrivacyApiConfig.isPrivacyPageUrl(currentUrl) ||
            origin.toString().trimEnd('/') !in PrivacyApiConfig.allowedOrigins) return
        // Messages over 65,536 characters, non-JSON bodies and ids outside 1 to 80 word characters
        // are dropped silently, with no reply.
        val raw = message.data?.takeIf { it.length <= 64 * 1024 } ?: return
        val request = runCatching { JSONObject(raw) }.getOrNull() ?: return
        val id = request.optString("id").takeIf { it.matches(Regex("[A-Za-z0-9_]{1,80}")) } ?: return
        val params = request.optJSONObject("params") ?: JSONObject()
        val api = params.optString("api")
        scope.launch {
            // The session is read before and after the call; runCatching turns a failing lookup
            // into no session.
            val beforeSession = runCatching {
                AppServices.authRepository.sessionState.value as? SessionState.Granted
            }.getOrNull()
            val session = beforeSession?.session
            // Checks run in order: consent, then API name and version (v defaults to 1.0), then a
            // token for allow-listed APIs; the first failure becomes an error response without any
            // network call.
            val response =
                if (!ConsentStore.allowsReporting()) buildErrorResponse("FAIL_SYS_SESSION_EXPIRED")
                else if (!PrivacyApiConfig.isAllowedApi(api) || params.optString("v", "1.0") != "1.0") {
                    buildErrorResponse("FAIL_SYS_API_NOT_ALLOWED")
                } else if (api in PrivacyApiConfig.allowedApis &&
                    session?.accessToken.isNullOrBlank()
                ) buildErrorResponse("FAIL_SYS_SESSION_EXPIRED")
                else withContext(Dispatchers.IO) {
                    callMtop(api, params, currentUrl ?: "", session?.accessToken)
                }
            val afterSession = runCatching {
                AppServices.authRepository.sessionState.value as? SessionState.Granted
            }.getOrNull()
            // Drop the reply if the page or the signed-in session changed while the request was running
            if (webView.url != currentUrl || afterSession?.session?.userId != session?.userId ||
                afterSession?.session?.accessToken != session?.accessToken) return@launch
            // Only the code before '::' is logged, e.g. "FAIL_SYS_NETWORK_ERROR::Privacy request
            // failed" logs FAIL_SYS_NETWORK_ERROR.
            val ret = response.optJSONArray("ret")?.optString(0)?.substringBefore("::")
            Logger.debug("PrivacyMtop", "api=$api ret=$ret")
            // Escape '<' so the payload cannot close a script context
            val payload = JSONObject().put("id", id).put("result", response).toString()
                .replace("<", "\\u003c")
            val script = "window.__hhPrivacyMtopReply && window.__hhPrivacyMtopReply(" + payload + ")"
            webView.evaluateJavascript(script, null)
        }
    }

    /**
     * Runs blocking on the IO dispatcher and does not throw: a missing gateway, a null body or any
     * exception becomes an error response in the same ret/data shape.
     */
    private fun callMtop(api: String, params: JSONObject, pageUrl: String, accessToken: String?): JSONObject {
        return try {
            val client = MtopGatewayManager.getInstance() ?: return buildErrorResponse("FAIL_SYS_SERVICE_NOT_AVAILABLE")
            val data = params.optJSONObject("param") ?: JSONObject()
            // Fixed product fields overwrite any values the page sent under the same keys.
            data.put("productName", "shrimp_cn").put("systemPlatform", "android")
            val mtopRequest = MtopRequest().apply {
                setApiName(api); setVersion("1.0"); setData(data.toString())
                j(false); i(false)
            }
            // Only allow-listed APIs carry the URL-encoded access token; the extra API accepted by
            // isAllowedApi goes without privacy headers.
            val headers = if (api in PrivacyApiConfig.allowedApis) mapOf(
                "privacy-sid-type" to "shrimp_cn",
                "privacy-sid" to URLEncoder.encode(accessToken ?: "", "UTF-8"),
            ) else emptyMap()
            val customDomain = if (PrivacyApiConfig.isWapaHost(pageUrl)) {
                "acs.wapa.taobao.com"
            } else {
                "acs.m.taobao.com"
            }
            val response = MtopBuilder(client, mtopRequest, "YOUR_MTOP_TTID")
                .setCustomDomain(customDomain)
                .l(f_2.HTTPSECURE)
                .reqMethod(MethodEnum.POST)
                .j(headers)
                .setConnectionTimeoutMilliSecond(10_000)
                .setSocketTimeoutMilliSecond(20_000)
                .syncRequest()
            val bytes = response.b()
            if (bytes != null) {
                JSONObject(String(bytes, Charsets.UTF_8))
            } else buildErrorResponse(response.m() ?: "FAIL_SYS_NETWORK_ERROR")
        } catch (e: Exception) {
            buildErrorResponse("FAIL_SYS_NETWORK_ERROR")
        }
    }

    /**
     * Produces a ret entry such as "FAIL_SYS_API_NOT_ALLOWED::Privacy request failed" plus empty
     * data, which the ret logging splits at '::'.
     */
    private fun buildErrorResponse(code: String): JSONObject =
        JSONObject().put("ret", JSONArray().put("$code::Privacy request failed")).put("data", JSONObject())

}
