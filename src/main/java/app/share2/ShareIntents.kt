/*
 * Sends plain text through ACTION_SEND, either straight to one channel's package or through the
 * system chooser, and maps channel keys to SharePlatform values. Both senders return only whether
 * startActivity threw, not whether the user finished sharing.
 */
package app.share2

import android.content.Context
import android.content.Intent
import android.content.IntentSender
import app.share.api.SharePlatform

/**
 * 使用指定渠道包名发送分享 Intent.
 */
fun shareToChannel(context: Context, channel: AvailableShareChannel, text: String): Boolean {
    // A channel without a target returns false, and no intent is started.
    val target = channel.target ?: return false
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_TEXT, text)
        setPackage(target.packageName)
        // NEW_TASK lets the intent start from a Context that is not an Activity.
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
    return runCatching { context.startActivity(intent) }.isSuccess
}

fun shareWithChooser(
    context: Context,
    text: String,
    chooserTitle: String,
    completionSender: IntentSender? = null,
): Boolean {
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_TEXT, text)
    }
    // A non-null completionSender is notified when the user picks a target in the chooser.
    val chooser = Intent.createChooser(intent, chooserTitle, completionSender)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    return runCatching { context.startActivity(chooser) }.isSuccess
}

/**
 * Both "qzone" and "moments" are accepted as aliases, while keys such as "x" or "whatsapp" map to
 * null.
 */
fun String.toPlatform(): SharePlatform? = when (this) {
    "weixin" -> SharePlatform.WEIXIN
    "qq" -> SharePlatform.QQ
    "qq_zone", "qzone" -> SharePlatform.QQ_ZONE
    "weibo" -> SharePlatform.WEIBO
    "weixin_moment", "moments" -> SharePlatform.WEIXIN_MOMENT
    else -> null
}
