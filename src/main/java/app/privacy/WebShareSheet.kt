/*
 * Compose sheet that shares a web page through configured channels, copy-link, or the system
 * chooser. A ShareLinkController is built once and gets the pending panel content whenever content
 * changes. A WebShareLauncher is remembered per context. Two DisposableEffectResult classes cancel
 * the controller's pending content and unregister the launcher's receiver when the sheet leaves
 * composition. The channel list comes from remote config, parsed with a built-in default list as
 * fallback and filtered by the controller's availability check. Each channel pick is routed by
 * whether it uses an SDK and maps to a platform. The copy-link and more actions report to the
 * content's activity reporter when it has one.
 */
package app.privacy

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import app.resources.ResourceIds
import app.comment.sheet.ShareSheet
import app.orange.RemoteConfig
import app.share.api.ShareEntrySource
import app.share.api.ShareErrorCode
import app.share.api.ShareServiceFactory
import app.share.api.ShareStatus
import app.share.result.Result2
import app.share2.AvailableShareChannel
import app.share2.ShareLinkSource
import app.share2.CoverShareProvider
import app.share2.ShareConfigParser
import app.share2.shareToChannel
import app.share2.toPlatform
import app.share2.ShareLinkController
import app.share2.ShareTargetResolver
import app.share2.SharePanelContent
import dialog.ToastController as DialogState
import dialog.LocalToastController

/**
 * Disposing cancels any pending content on the controller, so it is not held after the sheet is
 * gone.
 */
internal class SessionDisposable(
    private val controller: ShareLinkController,
) : DisposableEffectResult {
    override fun dispose() {
        controller.cancelPending()
    }
}

/**
 * Disposing unregisters a receiver that is still waiting for a chooser result, so it does not
 * outlive the sheet.
 */
class ReceiverDisposable(
    private val launcher: WebShareLauncher,
) : DisposableEffectResult {
    override fun dispose() {
        launcher.clearPendingShare()
    }
}

/**
 * Web 页面分享面板。
 *
 * [content] 为 null 时不展示分享面板；非空时展示分享渠道、复制链接与系统分享。
 */
@Composable
fun WebShareSheet(
    content: WebShareContent?,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    val clipboardManager = LocalClipboardManager.current
    val toastController = LocalToastController.current
    val scope = rememberCoroutineScope()
    // Keyed on context, so a new context gives a new launcher. The DisposableEffect keyed on that
    // launcher then clears the old launcher's pending share.
    val webLauncher = remember(context) { WebShareLauncher(context) }
    DisposableEffect(webLauncher) {
        ReceiverDisposable(webLauncher)
    }

    // With no keys, the controller is built once and keeps the scope, onDismiss and context from
    // the first composition.
    val shareController = remember {
        ShareLinkController(
            coverPrefetcher = CoverShareProvider(context.applicationContext),
            socialShareService = ShareServiceFactory.instance.createService(),
            coroutineScope = scope,
            titleFallback = context.getString(ResourceIds.app_name),
            onClosePanel = onDismiss,
            onResult = { result, errorCode ->
                onShareResult(toastController, context, result, errorCode)
            },
        )
    }
    DisposableEffect(shareController) {
        SessionDisposable(shareController)
    }
    // Reruns on every content change. A null value cancels pending content. A non-null value sets
    // new content keyed by cacheKey, and onShareCompleted forwards the channel name only when
    // activityShare exists.
    LaunchedEffect(content) {
        if (content == null) {
            shareController.cancelPending()
        } else {
            shareController.setPendingContent(
                SharePanelContent(
                    contentId = content.cacheKey,
                    title = content.title,
                    thumbnailUrl = null,
                    source = ShareEntrySource.OTHER,
                    onShareCompleted = content.activityShare?.let { reporter ->
                        { channel: String -> reporter.report(channel) }
                    },
                ),
            )
        }
    }

    // Recomputed when content changes. The remote value defaults to the built-in JSON list, and
    // the parser receives the same list as its fallback.
    val availableChannels = remember(content) {
        val configsJson = RemoteConfig.getString(
            "happyMusicAndroid",
            "shareConfigs",
            "[\n        {\"key\":\"weixin\",\"enable\":true,\"sdk\":true},\n        {\"key\":\"weixin_moment\",\"enable\":true,\"sdk\":true},\n        {\"key\":\"qq\",\"enable\":true,\"sdk\":true},\n        {\"key\":\"qq_zone\",\"enable\":true,\"sdk\":true},\n        {\"key\":\"weibo\",\"enable\":true,\"sdk\":true}\n    ]",
        )
        val configs = ShareConfigParser.parseConfigsWithFallback(
            configsJson,
            "[\n        {\"key\":\"weixin\",\"enable\":true,\"sdk\":true},\n        {\"key\":\"weixin_moment\",\"enable\":true,\"sdk\":true},\n        {\"key\":\"qq\",\"enable\":true,\"sdk\":true},\n        {\"key\":\"qq_zone\",\"enable\":true,\"sdk\":true},\n        {\"key\":\"weibo\",\"enable\":true,\"sdk\":true}\n    ]",
        )
        ShareTargetResolver.resolveChannels(context, configs, shareController::isChannelAvailable)
    }

    ShareSheet(
        visible = content != null,
        onDismiss = onDismiss,
        channels = availableChannels,
        onChannelSelected = { channel ->
            if (content != null) {
                // There are three routes. An SDK channel with a platform goes through
                // shareWithCallback. A platform without an SDK goes through shareWithHandoff. With
                // no platform, the sheet closes and the plain share text goes straight to the
                // channel.
                val platform = channel.key.toPlatform()
                // Supplies the link through the callback at once, from content.url.
                val provider = ShareLinkSource {
                    callback ->
                    sendContent(
                        content,
                        callback,
                    )
                }
                if (channel.usesSdk && platform != null) {
                    shareController.shareWithCallback(
                        channel = platform,
                        requestShareLink = provider,
                        handoffToSystem = { text ->
                            shareBodyWithChannel(
                                context = context,
                                channel = channel,
                                content = content,
                                shareText = text,
                            )
                        },
                    )
                } else if (platform != null) {
                    shareController.shareWithHandoff(
                        channel = platform,
                        requestShareLink = provider,
                        handoffToSystem = { text ->
                            shareFallbackWithChannel(
                                context = context,
                                channel = channel,
                                content = content,
                                shareText = text,
                            )
                        },
                    )
                } else {
                    // Dismisses first, then launches the channel with the content's own shareText
                    // rather than a controller-produced text.
                    onDismiss()
                    shareToChannel(context, channel, content.shareText)
                }
            }
        },
        onCopyLink = {
            copyLinkToClipboard(content, clipboardManager, onDismiss, toastController, context)
        },
        onMore = {
            shareViaSystemChooser(content, onDismiss, webLauncher, context)
        },
    )
}

/**
 * Always reports Success with the page URL, without any lookup.
 */
private fun sendContent(content: WebShareContent, callback: (Result2<String>) -> Unit) {
    callback(Result2.Success(content.url))
}

/**
 * Puts the title on its own line above the text. For example, title "News" with text T becomes
 * "News\nT".
 */
private fun shareBodyWithChannel(
    context: Context,
    channel: AvailableShareChannel,
    content: WebShareContent,
    shareText: String,
): Boolean {
    return shareToChannel(
        context = context,
        channel = channel,
        text = "${content.title}\n$shareText",
    )
}

/**
 * Builds the same title-plus-text body as shareBodyWithChannel and is used on the shareWithHandoff
 * path.
 */
private fun shareFallbackWithChannel(
    context: Context,
    channel: AvailableShareChannel,
    content: WebShareContent,
    shareText: String,
): Boolean {
    return shareToChannel(
        context = context,
        channel = channel,
        text = "${content.title}\n$shareText",
    )
}

/**
 * Does nothing for null content, not even dismiss. Otherwise it copies the URL, reports
 * "clipboard" if a reporter exists, dismisses, then shows a toast.
 */
private fun copyLinkToClipboard(
    content: WebShareContent?,
    clipboardManager: ClipboardManager,
    onDismiss: () -> Unit,
    toastController: DialogState?,
    context: Context,
) {
    if (content != null) {
        clipboardManager.setText(AnnotatedString(content.url))
        content.activityShare?.report("clipboard")
        onDismiss()
        toastController?.show(
            message = context.getString(ResourceIds.web_link_copied),
            testTag = "web_link_copied",
        )
    }
}

/**
 * Unlike copy-link, this dismisses even when content is null. The launcher's Boolean result is
 * ignored.
 */
private fun shareViaSystemChooser(
    content: WebShareContent?,
    onDismiss: () -> Unit,
    launcher: WebShareLauncher,
    context: Context,
) {
    if (content != null) {
        launcher.share(context, content, context.getString(ResourceIds.web_share_chooser_title))
    }
    onDismiss()
}

/**
 * UNKNOWN maps to null, so no toast is shown. No toast is shown either when there is no toast
 * controller.
 */
private fun onShareResult(
    toastController: DialogState?,
    context: Context,
    result: ShareStatus,
    errorCode: ShareErrorCode?,
) {
    val messageRes = when (result) {
        ShareStatus.COMPLETED -> ResourceIds.share_result_success
        ShareStatus.CANCELLED -> ResourceIds.share_result_cancelled
        ShareStatus.FAILED -> ResourceIds.share_result_failed
        ShareStatus.UNKNOWN -> null
    }
    if (messageRes != null) {
        toastController?.show(context.getString(messageRes))
    }
}
