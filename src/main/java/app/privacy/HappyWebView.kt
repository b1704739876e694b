/*
 * Loads HTTP and HTTPS pages in a WebView, attaches a JS bridge only while the current URL is on
 * the single trusted host, and reports progress, errors, titles, file picks and first visible
 * content to a WebEventListener. Navigation runs from loadPage or retryLoad through updateBridge
 * and loadShellOrUrl. The inner WebViewClient repeats the user-agent and bridge update on every
 * page start and increments navigationId, so late results from the first-frame probe and activity
 * share are dropped. When document-start scripts are unavailable, trusted pages are loaded first
 * through an HTML shell. release must be the last call: it destroys the view and turns later
 * callbacks into no-ops.
 */
package app.privacy

import app.analytics.AemAnalytics
import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.net.http.SslError
import android.webkit.CookieManager
import android.webkit.MimeTypeMap
import android.webkit.SslErrorHandler
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import com.fenridor.music.android.feature.web.jsbridge.JsBridgeCodec
import com.fenridor.music.android.feature.web.jsbridge.JsBridgeManager
import com.fenridor.music.android.feature.web.jsbridge.JsBridgeSession
import filechooser.FileChooserResultParser
import app.jsbridge.JsBridgeHandler
import app.jsbridge.TrustedHostChecker
import kotlinx.serialization.json.JsonObject
import app.log.Logger
import util.Closeables

class HappyWebView(
    context: Context,
    private val baseUrl: String? = null,
    overScrollEnabled: Boolean = true,
    private val backgroundColor: Int = Color.TRANSPARENT,
    private val aemContext: Map<String, String?> = AemAnalytics.getCommonParams(),
    private val documentStartScriptEnabled: Boolean = WebViewFeature.isFeatureSupported(
        WebViewFeature.DOCUMENT_START_SCRIPT,
    ),
) : WebView(context) {
    /**
     * Receives all page events; release sets it to null so nothing is delivered after teardown.
     */
    var listener: WebEventListener? = null
    private var closeable: AutoCloseable? = null
    /**
     * Set while this view is attached through JsBridgeManager for a trusted URL; updateBridge
     * creates and drops it.
     */
    private var bridgeSession: JsBridgeSession? = null
    /**
     * Page callback from onShowFileChooser. It is answered once, either with the parsed result or
     * with null by clearFileCallback.
     */
    private var fileCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Blocks a second chooser while one is open; the result or a failed launch resets it.
     */
    private var fileChooserOpen = false
    /**
     * URL from the last accepted loadPage call; retryLoad falls back to it when the view's own url
     * is missing or not HTTP(S).
     */
    private var lastUrl: String? = null
    private var released = false
    /**
     * Increases on each page start and on release. Async work captures it and drops its result if
     * the value has changed.
     */
    private var navigationId = 0L
    /**
     * Becomes true once the first content of the current navigation is drawn; each page start
     * resets it.
     */
    private var firstFrameReady = false
    /**
     * Keyed by method name, so a later handler with the same name replaces the earlier one.
     * Entries build up across loadPage calls and are given to the session when it attaches.
     */
    private val pendingHandlers = LinkedHashMap<String, JsBridgeHandler>()
    private val urlAllowList = TrustedHostChecker(setOf(TRUSTED_HOST))
    // Base UA captured at init; the WindVane suffix is added per navigation for privacy pages
    // while the bridge reports itself enabled.
    private val bridgeManager: PrivacyMtopBridge = PrivacyMtopBridge(this)
    /**
     * Read after configureSettings, so it already holds the app identifiers added there.
     */
    private var baseUserAgent: String = ""

    /**
     * Settings must be applied before baseUserAgent is read, and the clients are set last.
     */
    init {
        setBackgroundColor(backgroundColor)
        overScrollMode = if (overScrollEnabled) OVER_SCROLL_IF_CONTENT_SCROLLS else OVER_SCROLL_NEVER
        configureSettings()
        baseUserAgent = settings.userAgentString
        bridgeManager.register()
        // The constructor flag and runtime support must both hold. The injected storage script
        // runs before page scripts, and only on the https origin of the trusted host.
        if (documentStartScriptEnabled &&
            WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)
        ) {
            WebViewCompat.addDocumentStartJavaScript(
                this,
                WebAuthHtmlBuilder.buildStorageScript(baseUrl, aemContext),
                setOf("https://$TRUSTED_HOST"),
            )
        }
        setWebContentsDebuggingEnabled(false)
        webViewClient = HappyWebViewClient()
        webChromeClient = HappyChromeClient()
    }

    /**
     * Non-HTTP(S) URLs are reported as ERROR_UNSUPPORTED_SCHEME and nothing loads. Handlers are
     * stored before updateBridge, so a session created for this URL receives them; a session that
     * is already attached is kept.
     */
    fun loadPage(url: String, handlers: Collection<JsBridgeHandler>) {
        Logger.debug(TAG, "loadPage host=${UrlHost.hostOf(url)}")
        if (!URLUtil.isHttpUrl(url) && !URLUtil.isHttpsUrl(url)) {
            listener?.onLoadFailed(
                WebPageLoadError(WebViewClient.ERROR_UNSUPPORTED_SCHEME, "Only HTTP and HTTPS URLs are supported"),
            )
            return
        }
        val isPrivacyPage = bridgeManager.isRegistered() && PrivacyApiConfig.isPrivacyPageUrl(url)
        // Rebuilt from the base each time so the suffix never stacks. For example, base "X" gives
        // "X WindVane/8.5.0" on a privacy page and plain "X" elsewhere.
        settings.userAgentString = baseUserAgent + if (isPrivacyPage) " WindVane/8.5.0" else ""
        lastUrl = url
        handlers.forEach { pendingHandlers[it.methodName] = it }
        updateBridge(url)
        loadShellOrUrl(url)
    }

    /**
     * Returns false without navigating when there is no history, so the caller can handle back
     * itself.
     */
    fun navigateBack(): Boolean {
        Logger.info(TAG, "navigateBack canGoBack=${canGoBack()}")
        if (!canGoBack()) return false
        goBack()
        return true
    }

    fun onFileChooserResult(resultCode: Int, data: Intent?) {
        Logger.info(TAG, "onFileChooserResult")
        fileChooserOpen = false
        // The callback is taken and cleared before parsing, so it cannot be answered twice.
        val callback = fileCallback ?: return
        fileCallback = null
        val parsed = FileChooserResultParser().parse(resultCode, data)
        // An empty result becomes null. If any URI fails the check, the whole selection becomes
        // null; it is not filtered. For example, one content URI plus one file URI gives null.
        val uris = parsed.takeIf { it.isNotEmpty() }?.toTypedArray()?.takeIf { selected ->
            // Only content URIs served by a provider outside this app are handed to the page.
            selected.all {
                val authority = it.authority.orEmpty()
                it.scheme == ContentResolver.SCHEME_CONTENT &&
                    context.packageManager.resolveContentProvider(authority, 0)
                        ?.applicationInfo?.uid != android.os.Process.myUid()
            }
        }
        callback.onReceiveValue(uris)
    }

    /**
     * The closeable is closed on every call, but the rest runs once. The file callback is answered
     * before the listener is cleared, the navigationId bump cancels pending probes and share
     * results, and destroy comes last.
     */
    fun release() {
        closeable?.let { Closeables.closeQuietly(it) }
        closeable = null
        if (released) {
            return
        }
        Logger.debug(TAG, "release")
        released = true
        bridgeManager.close()
        clearFileCallback()
        navigationId++
        listener = null
        JsBridgeManager.detach(this)
        bridgeSession = null
        stopLoading()
        clearHistory()
        removeAllViews()
        destroy()
    }

    fun retryLoad() {
        Logger.debug(TAG, "retry")
        // Prefers the view's current url if it is HTTP(S), then lastUrl; with neither, it does
        // nothing.
        val target = url?.takeIf {
            URLUtil.isHttpUrl(it) || URLUtil.isHttpsUrl(it)
        } ?: lastUrl ?: return
        updateBridge(target)
        loadShellOrUrl(target)
    }

    /**
     * complete is called exactly once: with null if already released, after the 500 ms timeout, or
     * when the navigation has changed since the call; otherwise with the reporter.
     */
    fun captureActivityShare(complete: (ActivityEventReporter?) -> Unit) {
        Logger.info(TAG, "captureActivityShare")
        if (released) {
            complete(null)
            return
        }
        val callbackNavigationId = navigationId
        // A one-element array acts as a mutable flag shared by the timeout and the script
        // callback; whichever runs first wins.
        val completed = BooleanArray(1)
        val timeout = Runnable {
            if (!completed[0]) {
                completed[0] = true
                complete(null)
            }
        }
        postDelayed(timeout, 500L)
        evaluateJavascript(
            JsBridgeCodec.buildCallScript("getActivityContext", JsonObject(emptyMap())),
        ) { result ->
            removeCallbacks(timeout)
            val reporter = ActivityEventReporter.from(
                JsBridgeCodec.parseJsResult(result),
            )
            if (!completed[0]) {
                completed[0] = true
                complete(if (released || callbackNavigationId != navigationId) null else reporter)
            }
        }
    }

    /**
     * Enables JavaScript and DOM storage, turns off file access, mixed content, pop-ups and
     * geolocation, requires a gesture for media, and appends app identifiers to the default user
     * agent.
     */
    private fun configureSettings() {
        settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            allowFileAccess = false
            allowContentAccess = true
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            javaScriptCanOpenWindowsAutomatically = false
            setSupportMultipleWindows(false)
            setGeolocationEnabled(false)
            mediaPlaybackRequiresUserGesture = true
            userAgentString =
                "$userAgentString shrimp_cn/android_${"0.2.15".lowercase()} " +
                    "AliApp(shrimp_cn/0.2.15)"
        }
        // Third-party cookies are refused for this view only.
        CookieManager.getInstance().setAcceptThirdPartyCookies(this, false)
    }

    // Without document-start script support, allow-listed URLs with a known origin are loaded through an HTML shell.
    private fun loadShellOrUrl(url: String) {
        // The shell is used only when document-start scripts are off, the URL is trusted and an
        // origin can be extracted; otherwise the URL loads directly.
        if (documentStartScriptEnabled || !urlAllowList.isTrustedUrl(url) ||
            WebAuthHtmlBuilder.extractOrigin(url) == null
        ) {
            loadUrl(url)
            return
        }
        val origin = WebAuthHtmlBuilder.extractOrigin(url)
        if (origin != null) {
            // Recording the origin stops shouldOverrideUrlLoading from loading the shell again for
            // later main-frame links to the same origin.
            loadedUrls.add(origin)
        }
        // The target URL is the base URL, so the shell document runs on the page's own origin;
        // baseUrl is passed as accessToken.
        loadDataWithBaseURL(
            url,
            WebAuthHtmlBuilder.buildRedirectHtml(
                url = url,
                accessToken = baseUrl,
                aemContext = aemContext,
            ),
            "text/html",
            "UTF-8",
            null,
        )
    }
    /**
     * Origins already loaded through the shell; never cleared for the life of the view.
     */
    private val loadedUrls = mutableSetOf<String>()

    /**
     * A trusted URL attaches a session only if none exists; an untrusted or null URL detaches any
     * session.
     */
    private fun updateBridge(urlString: String?) {
        if (urlString != null && urlAllowList.isTrustedUrl(urlString)) {
            if (bridgeSession == null) {
                bridgeSession = JsBridgeManager.attach(this, pendingHandlers.values)
            }
            return
        }
        if (bridgeSession != null) {
            JsBridgeManager.detach(this)
            bridgeSession = null
        }
    }

    /**
     * Polls the page every 100 ms. Called from onPageFinished with 50, it makes up to 51 checks,
     * about five seconds plus script time, before giving up on blank content.
     */
    private fun checkFirstFrame(capturedNavigationId: Long, retries: Int) {
        if (released || firstFrameReady || capturedNavigationId != navigationId) {
            return
        }
        // Read layout/content readiness while the native loading surface is still visible.
        evaluateJavascript(
            """(function() {
                if (!document.body) return false;
                // Read layout/content readiness while the native loading surface is still visible.
                if (document.body.innerText.trim().length > 0) return true;
                return Array.prototype.some.call(document.images, function(img) {
                    var rect = img.getBoundingClientRect();
                    var style = getComputedStyle(img);
                    return img.complete && img.naturalWidth > 0 && rect.width > 0 && rect.height > 0 &&
                        rect.bottom > 0 && rect.top < innerHeight && rect.right > 0 && rect.left < innerWidth &&
                        style.visibility !== 'hidden' && style.opacity !== '0';
                });
            })()""",
        ) { result ->
            if (released || firstFrameReady || capturedNavigationId != navigationId) {
                return@evaluateJavascript
            }
            // When retries run out on a blank page, it still goes ahead, and the log reason
            // becomes blank_timeout.
            if (result == "true" || retries == 0) {
                Logger.info(TAG, "event=first_frame_ready reason=${if (result == "true") "content" else "blank_timeout"}")
                // Reapplies the background colour given to the constructor.
                setBackgroundColor(backgroundColor)
                // The navigation id is the request id. onComplete runs once the DOM state at this
                // point is drawn, and only then is the frame marked ready.
                postVisualStateCallback(
                    capturedNavigationId,
                    object : WebView.VisualStateCallback() {
                        override fun onComplete(requestId: Long) {
                            if (!released && !firstFrameReady && capturedNavigationId == navigationId) {
                                firstFrameReady = true
                                listener?.onShowSpinner()
                            }
                        }
                    },
                )
                return@evaluateJavascript
            }
            // Each retry passes one less, so the count reaches 0 and the poll ends.
            postDelayed({ checkFirstFrame(capturedNavigationId, retries - 1) }, 100L)
        }
    }

    /**
     * The field is cleared before the callback runs, so a nested call cannot answer it again; null
     * tells the page the pick was cancelled.
     */
    private fun clearFileCallback() {
        val callback = fileCallback
        fileCallback = null
        callback?.onReceiveValue(null)
    }

    private inner class HappyWebViewClient : WebViewClient() {
        override fun shouldOverrideUrlLoading(
            view: WebView,
            request: WebResourceRequest,
        ): Boolean {
            val urlString = request.url.toString()
            // A main-frame link to a trusted origin not yet loaded through the shell is cancelled
            // and reloaded through loadShellOrUrl.
            if (request.isForMainFrame && !documentStartScriptEnabled && urlAllowList.isTrustedUrl(urlString)) {
                val origin = WebAuthHtmlBuilder.extractOrigin(urlString)
                if (origin != null && origin !in loadedUrls) {
                    loadShellOrUrl(urlString)
                    return true
                }
            }
            // The happyshrimp scheme, matched case-insensitively, goes to the listener and is
            // never loaded; returning false lets the WebView load anything else.
            if (request.url.scheme?.equals("happyshrimp", true) == true) {
                listener?.onOpenUri(urlString)
                return true
            }
            return false
        }

        /**
         * Uses the same user-agent rule as loadPage and answers any pending file callback with
         * null. Increments navigationId to stop old probes, and updates the bridge before
         * notifying the session.
         */
        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            val isPrivacyPage = bridgeManager.isRegistered() && PrivacyApiConfig.isPrivacyPageUrl(url)
            settings.userAgentString = baseUserAgent + if (isPrivacyPage) " WindVane/8.5.0" else ""
            clearFileCallback()
            navigationId++
            firstFrameReady = false
            updateBridge(url)
            bridgeSession?.onNavigationStarted()
            listener?.onLoadStart(url)
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            bridgeSession?.onPageFinished()
            listener?.onLoadFinished(url, view?.title)
            // Starts the first-frame probe for the current navigation with 50 retries.
            if (!firstFrameReady && !released) {
                checkFirstFrame(navigationId, 50)
            }
        }

        override fun onReceivedError(
            view: WebView,
            request: WebResourceRequest,
            error: WebResourceError,
        ) {
            // Subresource errors are ignored; only the main frame reports a failure.
            if (request.isForMainFrame) {
                Logger.error(TAG, "Main-frame load failed code=${error.errorCode}")
                listener?.onLoadFailed(
                    WebPageLoadError(error.errorCode, error.description?.toString().orEmpty()),
                )
            }
        }

        override fun onReceivedHttpError(
            view: WebView,
            request: WebResourceRequest,
            errorResponse: WebResourceResponse,
        ) {
            // Only statuses of 400 and above count, and a null reason phrase becomes empty.
            if (request.isForMainFrame && errorResponse.statusCode >= 400) {
                Logger.error(TAG, "Main-frame HTTP error=${errorResponse.statusCode}")
                listener?.onLoadFailed(
                    WebPageLoadError(errorResponse.statusCode, errorResponse.reasonPhrase.orEmpty()),
                )
            }
        }

        @SuppressLint("WebViewClientOnReceivedSslError")
        override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
            // Every SSL error is cancelled and reported as ERROR_FAILED_SSL_HANDSHAKE, whichever
            // frame the request belongs to.
            handler.cancel()
            Logger.error(TAG, "Main-frame SSL error=${error.primaryError}")
            listener?.onLoadFailed(WebPageLoadError(ERROR_FAILED_SSL_HANDSHAKE, "SSL validation failed"))
        }
    }

    private inner class HappyChromeClient : WebChromeClient() {
        override fun onProgressChanged(view: WebView?, newProgress: Int) {
            // Clamps progress, then scales it to 0..1; for example, 75 becomes 0.75.
            listener?.onProgressChanged(newProgress.coerceIn(0, 100) / 100f)
        }

        override fun onReceivedTitle(view: WebView?, title: String?) {
            // Null or blank titles are not passed on.
            title?.takeIf(String::isNotBlank)?.let { listener?.onPageTitle(it) }
        }

        /**
         * Always returns true, so the page waits on the callback. Rejected cases (released, a
         * chooser already open, or a mode other than open or open-multiple) answer null at once.
         */
        override fun onShowFileChooser(
            webView: WebView,
            filePathCallback: ValueCallback<Array<Uri>>,
            fileChooserParams: FileChooserParams,
        ): Boolean {
            Logger.info(TAG, "onShowFileChooser")
            if (released || fileChooserOpen || fileChooserParams.mode !in
                listOf(FileChooserParams.MODE_OPEN, FileChooserParams.MODE_OPEN_MULTIPLE)
            ) {
                filePathCallback.onReceiveValue(null)
                return true
            }
            fileCallback = filePathCallback
            fileChooserOpen = true
            return try {
                val intent = fileChooserParams.createIntent().apply {
                    // Accept entries may be file extensions or MIME types; anything else is dropped.
                    val requested = fileChooserParams.acceptTypes.flatMap {
                        it.split(',')
                    }.map(String::trim).mapNotNull { raw ->
                        val value = raw.lowercase()
                        when {
                            value.startsWith('.') -> MimeTypeMap.getSingleton()
                                .getMimeTypeFromExtension(value.drop(1))
                            '/' in value -> value
                            else -> null
                        }
                    }.distinct().toTypedArray()
                    type = requested.singleOrNull() ?: "*/*"
                    if (requested.size > 1) {
                        type = "*/*"
                        putExtra(Intent.EXTRA_MIME_TYPES, requested)
                    }
                }
                // If the listener starts the activity, the callback stays pending until
                // onFileChooserResult; otherwise it is answered with null.
                if (listener?.onStartActivity(intent) == true) {
                    return true
                }
                fileChooserOpen = false
                clearFileCallback()
                true
            } catch (_: ActivityNotFoundException) {
                Logger.error(TAG, "File chooser unavailable")
                fileChooserOpen = false
                clearFileCallback()
                true
            } catch (_: SecurityException) {
                Logger.error(TAG, "File chooser launch denied")
                fileChooserOpen = false
                clearFileCallback()
                true
            }
        }
    }

    companion object {
        private const val TAG = "HappyWebView"
        /**
         * The only host trusted for the bridge, the storage script and the HTML shell.
         */
        private const val TRUSTED_HOST = "www.webapp.example"
    }
}
