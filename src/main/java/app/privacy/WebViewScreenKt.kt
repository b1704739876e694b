/*
 * Shows a web page in a Compose screen with a header bar, a thin progress line, a touch-blocking
 * cover, a failure panel and a share sheet. All screen state lives in remembered Compose state:
 * the HappyWebView built inside AndroidView writes to it through its WebEventListener, and the
 * composable reads it to decide what to draw. The web view is only created after two frames have
 * passed, and the factory then registers two JS bridge handlers and loads the url. Back, share,
 * retry and file-chooser actions all go through the view held in `active`, which stays set until
 * AndroidView releases that view.
 */
package app.privacy

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.webkit.WebViewFeature
import com.fenridor.music.android.feature.web.jsbridge.JsBridgeResult
import app.deeplink.HHCreateOpenRequest
import app.deeplink.CreateRouteParser
import app.design.BrandColors2
import app.jsbridge.JsBridgeHandler
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import app.resources.ResourceIds

// 通用 WebView 页面协调器
@Composable
fun WebViewScreen(
    url: String,
    title: String? = null,
    baseUrl: String? = null,
    rootInjection: Boolean = true,
    androidBackgroundColor: Int = 0,
    onBack: () -> Unit,
    onRouteIntercepted: (String) -> Unit,
    shouldInterceptCreate: (HHCreateOpenRequest) -> Boolean = { false },
    pullRefreshEnabled: Boolean = true,
    shareEnabled: Boolean = true
) {
    val keyboard = LocalSoftwareKeyboardController.current
    // Read during composition because the semantics block on the back button is not a composable
    // scope and cannot call stringResource itself.
    val backDescription = stringResource(ResourceIds.backContentDescription)
    // Starts from the caller's title, or empty. Page titles only replace it when no title was
    // passed (see onLoadFinished and onPageTitle).
    val titleText = remember { mutableStateOf(title ?: "") }
    // Raw progress written by onProgressChanged and reset to 0 on each load start;
    // animatedProgress smooths it for the bar.
    val progress = remember { mutableFloatStateOf(0f) }
    // Starts true so the progress bar is shown before the web view exists.
    val loading = remember { mutableStateOf(true) }
    val failed = remember { mutableStateOf(false) }
    // Only onShowSpinner sets this and only onLoadStart clears it. While it and failed are both
    // false, the opaque cover hides the web view.
    val spinnerVisible = remember { mutableStateOf(false) }
    // The web view now attached: null before the factory runs and cleared in onRelease, but only
    // if it still points at the view being released.
    val active = remember { mutableStateOf<HappyWebView?>(null) }
    // Non-null while an activity launched for a web view awaits its result. onStartActivity
    // refuses a second launch until this is cleared.
    val chooserWv = remember { mutableStateOf<HappyWebView?>(null) }
    val chooser = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { res ->
        val wv = chooserWv.value
        chooserWv.value = null
        // The slot is cleared before the result is passed on, so each launch delivers at most one
        // result, to the view that started it.
        wv?.onFileChooserResult(res.resultCode, res.data)
    }
    // Gate for AndroidView; set once by the two-frame wait below.
    val creationReady = remember { mutableStateOf(false) }
    // Content handed to WebShareSheet; its onDismiss sets it back to null. While non-null, share
    // taps are ignored.
    val pendingShare = remember { mutableStateOf<WebShareContent?>(null) }
    // True while a page share capture is in flight, so repeated taps do not start a second
    // capture.
    val shareRequest = remember { mutableStateOf(false) }
    // Updated-state holders let the asynchronous share callback read the current flags rather than
    // the values captured when the button was tapped.
    val pullRefreshLatest = rememberUpdatedState(pullRefreshEnabled)
    val shareLatest = rememberUpdatedState(shareEnabled)

    // 等待两帧后再允许创建 WebView
    LaunchedEffect(Unit) {
        // Two frame callbacks must complete before creationReady flips. Keyed on Unit, this runs
        // once each time the screen enters composition.
        withFrameNanos { }
        withFrameNanos { }
        creationReady.value = true
    }

    // 分享能力收起时清理挂起的页面内容
    LaunchedEffect(pullRefreshEnabled, shareEnabled) {
        // Drops a pending share when either flag turns off. Together with the check in the capture
        // callback, this keeps the sheet from opening after that point.
        if (!pullRefreshEnabled || !shareEnabled) {
            pendingShare.value = null
        }
    }

    val animatedProgress = animateFloatAsState(
        targetValue = progress.floatValue,
        label = "web-progress"
    )
    // Tries the web view's own history first. onBack runs only when there is no view or
    // navigateBack returns false. The header button and system back share this.
    val goBack = {
        val wv = active.value
        if (wv == null || !wv.navigateBack()) onBack()
    }
    // System back is intercepted only while pullRefreshEnabled is true. Otherwise the event goes
    // to the next back handler.
    BackHandler(enabled = pullRefreshEnabled, onBack = goBack)

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF121212)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(44.dp)
                .background(Color.Black)
                .testTag("web_header")
        ) {
            // The 64dp side padding clears the 44dp buttons set 6dp from each edge (6 + 44 = 50),
            // so a long title ellipsizes before reaching them.
            Text(
                text = titleText.value,
                modifier = Modifier
                    .align(Alignment.Center)
                    .fillMaxWidth()
                    .padding(horizontal = 64.dp)
                    .testTag("web_title"),
                color = Color.White,
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium,
                letterSpacing = 0.32.sp,
                textAlign = TextAlign.Center,
                lineHeight = 20.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // The description goes on the button through semantics and the icon's is null, so the
            // control is announced once.
            IconButton(
                onClick = goBack,
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .padding(start = 6.dp)
                    .size(44.dp)
                    .testTag("web_back")
                    .semantics { contentDescription = backDescription },
                content = {
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                        contentDescription = null,
                        tint = Color.White,
                        modifier = Modifier.size(24.dp)
                    )
                }
            )
            if (shareEnabled) {
                IconButton(
                    onClick = {
                        active.value?.clearFocus()
                        keyboard?.hide()
                        val shareUrl = active.value?.url?.takeIf { WebPageRequest.isValidUrl(it) }
                            ?: url
                        val fallbackTitle = (active.value?.title ?: "").ifBlank { titleText.value }
                        val resolvedTitle = fallbackTitle.ifBlank { Uri.parse(shareUrl).host ?: "" }
                        if (!shareRequest.value && pendingShare.value == null) {
                            // Capture starts only when no capture is running and no sheet is
                            // pending.
                            val wv = active.value
                            shareRequest.value = true
                            // With no view yet there is nothing to capture, so the content is
                            // built at once and the in-flight flag is cleared right away.
                            if (wv == null) {
                                pendingShare.value = WebShareContent(
                                    url = shareUrl,
                                    title = resolvedTitle
                                )
                                shareRequest.value = false
                            } else {
                                // The capture is asynchronous. Its result is dropped if another
                                // view became active or either flag turned off, but the in-flight
                                // flag is always cleared.
                                wv.captureActivityShare { data ->
                                    shareRequest.value = false
                                    if (active.value === wv && pullRefreshLatest.value && shareLatest.value) {
                                        pendingShare.value = WebShareContent(
                                            url = shareUrl,
                                            title = resolvedTitle,
                                            activityShare = data
                                        )
                                    }
                                }
                            }
                        }
                    },
                    modifier = Modifier
                        .align(Alignment.CenterEnd)
                        .padding(end = 6.dp)
                        .size(44.dp)
                        .testTag("web_share"),
                    content = {
                        Icon(
                            imageVector = Icons.Default.Share,
                            contentDescription = null,
                            tint = Color.White,
                            modifier = Modifier.size(24.dp)
                        )
                    }
                )
            }
        }
        // Shown while loading, or while the cover is up and nothing has failed. Example: a page
        // finishes loading before onShowSpinner, so loading is false, the cover stays, and the bar
        // still shows. After a failure it is hidden until the next onLoadStart.
        if (loading.value || (!spinnerVisible.value && !failed.value)) {
            LinearProgressIndicator(
                progress = { animatedProgress.value },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(2.dp),
                color = BrandColors2.primary,
                trackColor = Color.Transparent
            )
        }
        Box(
            modifier = Modifier
                .fillMaxSize()
                .clipToBounds()
        ) {
            // Until the gate opens, only the cover is drawn and no WebView exists.
            if (creationReady.value) {
                AndroidView(
                    factory = { context ->
                        val handlers = mutableListOf<JsBridgeHandler>()

                        val wv = HappyWebView(
                            context = context,
                            baseUrl = baseUrl,
                            documentStartScriptEnabled = rootInjection &&
                                WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT),
                            backgroundColor = androidBackgroundColor
                        )
                        wv.listener = object : WebEventListener {
                            // Resets every flag so the cover and bar return for each new load,
                            // including retries and in-page navigations that report a start.
                            override fun onLoadStart(url: String?) {
                                spinnerVisible.value = false
                                loading.value = true
                                failed.value = false
                                progress.floatValue = 0f
                            }

                            // Clears loading but leaves the cover in place; only onShowSpinner or
                            // a failure removes it.
                            override fun onLoadFinished(url: String?, pageTitle: String?) {
                                loading.value = false
                                if (title == null && !pageTitle.isNullOrBlank()) {
                                    titleText.value = pageTitle
                                }
                            }

                            // Setting failed removes the cover (its condition needs !failed) and
                            // shows the retry panel.
                            override fun onLoadFailed(error: WebPageLoadError) {
                                loading.value = false
                                failed.value = true
                            }

                            override fun onProgressChanged(value: Float) {
                                progress.floatValue = value
                            }

                            override fun onPageTitle(titleValue: String) {
                                if (title == null) titleText.value = titleValue
                            }

                            // Links the view hands over go to the caller for in-app routing.
                            override fun onOpenUri(uri: String) {
                                onRouteIntercepted(uri)
                            }

                            override fun onShowSpinner() {
                                spinnerVisible.value = true
                            }

                            // Returns false without launching while another result is pending.
                            // Otherwise it launches and records this view as the one that receives
                            // the result.
                            override fun onStartActivity(intent: Intent): Boolean {
                                if (chooserWv.value != null) return false
                                chooser.launch(intent)
                                chooserWv.value = wv
                                return true
                            }
                        }
                        active.value = wv
                        handlers += JsBridgeHandler("openCreate") { params, _, responder ->
                            // Blank values were mapped to null; they are left out, as the parser skips
                            // blanks anyway.
                            val request = CreateRouteParser.parseOpenParams(
                                params.toParamMap().entries.mapNotNull { (key, value) -> value?.let { key to it } }.toMap()
                            )
                            // Null from the parser gives ErrInvalidParams. A valid request
                            // succeeds only if shouldInterceptCreate accepts it. Since its default
                            // returns false, without a caller predicate every valid request gets
                            // ErrBusy.
                            responder(
                                when {
                                    request == null -> JsBridgeResult.error(
                                        "prompt must be a non-empty string of at most 5000 UTF-16 units",
                                        "ErrInvalidParams"
                                    )

                                    shouldInterceptCreate(request) -> JsBridgeResult.success()
                                    else -> JsBridgeResult.error(
                                        "Composer is busy",
                                        "ErrBusy"
                                    )
                                }
                            )
                        }
                        handlers += JsBridgeHandler("closePage") { _, _, responder ->
                            responder(JsBridgeResult.success())
                            // The page gets its success reply first; onBack is then posted to the
                            // view's queue so it runs after this handler returns, not inside the
                            // bridge call.
                            wv.post(onBack)
                        }

                        wv.loadPage(url, handlers)
                        wv
                    },
                    modifier = Modifier
                        .fillMaxSize()
                        .clipToBounds(),
                    onRelease = { wv ->
                        if (active.value === wv) active.value = null
                        wv.release()
                    }
                )
            }
            // Opaque cover with the screen background. It consumes every pointer change, so the
            // page beneath gets no touches until the spinner signal or a failure arrives.
            if (!spinnerVisible.value && !failed.value) {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color(0xFF121212))
                        .testTag("web_initial_loading")
                        .pointerInput(Unit) {
                            // This loop has no exit; it stops when the coroutine is cancelled as
                            // the cover leaves composition.
                            awaitPointerEventScope {
                                while (true) {
                                    awaitPointerEvent().changes.forEach { change ->
                                        change.consume()
                                    }
                                }
                            }
                        }
                )
            }
            if (failed.value) {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color.Black)
                        .padding(32.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        text = stringResource(ResourceIds.loadFailedText),
                        color = Color.White
                    )
                    // Retry acts on the active view; if none is attached, the tap does nothing.
                    Button(
                        onClick = { active.value?.retryLoad() },
                        modifier = Modifier.padding(top = 20.dp),
                        content = {
                            Icon(
                                imageVector = Icons.Default.Refresh,
                                contentDescription = null,
                                tint = Color.White,
                                modifier = Modifier.size(18.dp)
                            )
                        }
                    )
                }
            }
        }
    }

    // Placed outside the Column so the sheet is not laid out inside the web content area.
    WebShareSheet(
        content = pendingShare.value,
        onDismiss = { pendingShare.value = null }
    )
}

// 将 JS 参数对象转换为字符串映射，空白值记为 null
private fun JsonElement?.toParamMap(): Map<String, String?> {
    // A missing or non-object payload gives an empty map, which openCreate passes straight to the
    // parser.
    val obj = this as? JsonObject ?: return emptyMap()
    // Primitive values become trimmed strings and blanks become null; arrays and objects also
    // become null. Example: {"prompt":" hi ","n":3,"x":[1]} gives prompt="hi", n="3", x=null.
    return obj.mapValues { (_, value) ->
        (value as? JsonPrimitive)?.content?.trim()?.takeIf { it.isNotEmpty() }
    }
}
