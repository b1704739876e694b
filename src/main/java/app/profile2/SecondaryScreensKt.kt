/*
 * Shows a share sheet whose channel list comes from a remote JSON config, and sends the user's
 * choice through app.shareController. While sharing is on, it fetches the config, parses it with a
 * built-in fallback and keeps only the channels the sheet reports as available. The keys of those
 * channels go to the controller. A picked channel takes one of three paths: SDK, handoff or system
 * share. GlassCircle is a small round translucent button with no ripple.
 */
package app.profile2

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import app.design.BrandColors2
import app.design.noRippleClickable
import app.comment.sheet.ShareSheet
import app.orange.RemoteConfig
import app.resources.AppStrings
import app.share2.ShareConfigParser
import app.share2.shareToChannel
import app.share2.shareWithChooser
import app.share2.toPlatform
import app.share2.ShareTargetResolver

private val palette = BrandColors2.DarkColors
@Composable
fun AppShareSheet(app: AppShell) {
  val context = LocalContext.current
  val clipboard = LocalClipboardManager.current
  // config starts as the built-in JSON so the sheet has channels to list before the remote value
  // arrives. The same literal is also the RemoteConfig default and the parser fallback.
  var config by remember {
    mutableStateOf(
      "[\n        {\"key\":\"weixin\",\"enable\":true,\"sdk\":true},\n        {\"key\":\"weixin_moment\",\"enable\":true,\"sdk\":true},\n        {\"key\":\"qq\",\"enable\":true,\"sdk\":true},\n        {\"key\":\"qq_zone\",\"enable\":true,\"sdk\":true},\n        {\"key\":\"weibo\",\"enable\":true,\"sdk\":true}\n    ]",
    )
  }
  // Keyed on the sharing flag, so this reruns each time the flag flips. It acts only when the flag
  // becomes true: it fires the native event, then refetches config, and the new config recomputes
  // availableChannels.
  LaunchedEffect(app.shareController.getIsSharing()) {
    if (app.shareController.getIsSharing()) {
      app.shareController.shareNativeEvent()
      config =
        RemoteConfig.getString(
          "happyMusicAndroid",
          "shareConfigs",
          "[\n        {\"key\":\"weixin\",\"enable\":true,\"sdk\":true},\n        {\"key\":\"weixin_moment\",\"enable\":true,\"sdk\":true},\n        {\"key\":\"qq\",\"enable\":true,\"sdk\":true},\n        {\"key\":\"qq_zone\",\"enable\":true,\"sdk\":true},\n        {\"key\":\"weibo\",\"enable\":true,\"sdk\":true}\n    ]",
        )
    }
  }
  // Recomputed only when config or context changes. resolveChannels filters the parsed entries
  // through the sheet's isChannelAvailable check, so disabled or unavailable channels never reach
  // the UI.
  val availableChannels =
    remember(config, context) {
      val rawConfigs =
        ShareConfigParser.parseConfigsWithFallback(
          config,
          "[\n        {\"key\":\"weixin\",\"enable\":true,\"sdk\":true},\n        {\"key\":\"weixin_moment\",\"enable\":true,\"sdk\":true},\n        {\"key\":\"qq\",\"enable\":true,\"sdk\":true},\n        {\"key\":\"qq_zone\",\"enable\":true,\"sdk\":true},\n        {\"key\":\"weibo\",\"enable\":true,\"sdk\":true}\n    ]",
        )
      ShareTargetResolver.resolveChannels(context, rawConfigs, app.shareController.getShareSheet()::isChannelAvailable)
    }
  // Also keyed on availableChannels, so keys go to the controller again when the remote config
  // replaces the default. For example, the default list fires this once, and a differing remote
  // list fires it a second time.
  LaunchedEffect(app.shareController.getIsSharing(), availableChannels) {
    if (app.shareController.getIsSharing()) app.shareController.shareToSocialChannels(availableChannels.map { it.key })
  }
  ShareSheet(
    visible = app.shareController.getIsSharing(),
    onDismiss = { app.shareController.close() },
    title = app.shareController.getTitle(),
    channels = availableChannels,
    onChannelSelected = { channel ->
      app.shareController.shareToChannel(channel.key)
      app.shareController.shareSongOnly()
      val sdkPlatform = channel.key.toPlatform()
      if (channel.usesSdk) {
        // An SDK channel whose key has no platform mapping closes the sheet without sharing.
        if (sdkPlatform == null) {
          app.shareController.close()
        } else {
        app.shareController.shareViaChannel(sdkPlatform) { shareToChannel(context, channel, it) }
        }
      } else if (sdkPlatform != null) {
        // A channel without an SDK that still maps to a platform uses the handoff variant.
        // Channels with no mapping at all fall through to shareViaSystem, still using their own
        // channel handler.
        app.shareController.shareViaChannelWithHandoff(sdkPlatform) { url -> shareToChannel(context, channel, url) }
      } else {
        app.shareController.shareViaSystem { url -> shareToChannel(context, channel, url) }
      }
    },
    onCopyLink = {
      app.shareController.shareToChannel("clipboard")
      app.shareController.shareSongOnly()
      app.shareController.copyLink { url -> clipboard.setText(AnnotatedString(url)) }
    },
    onMore = {
      app.shareController.shareToChannel("system")
      app.shareController.shareSongOnly()
      app.shareController.shareViaSystem { url ->
        val title = context.getString(AppStrings.share_chooser_title)
        // The chooser title comes from string resources, resolved each time a URL is delivered.
        shareWithChooser(context, url, title)
      }
    },
  )
}
@Composable
internal fun GlassCircle(onClick: () -> Unit = {}, testTag: String? = null, content: @Composable () -> Unit = {}) {
  // testTag is added only when one is given. The clip comes before the background so the 18% white
  // fill is drawn as a circle.
  Box(
    Modifier
      .size(38.dp)
      .then(if (testTag != null) Modifier.testTag(testTag) else Modifier)
      .clip(CircleShape)
      .background(Color.White.copy(.18f))
      .noRippleClickable(onClick = onClick),
    contentAlignment = Alignment.Center,
  ) {
    content()
  }
}
