/*
 * Turns parsed channel configs into the channels that can be offered. Each enabled key is
 * normalized and given a label, an icon and a package, and it is kept only when a matching app is
 * installed. resolveChannels binds the install check to PackageManager, while resolveAllChannels
 * takes both checks as functions and keeps the config order. The SDK flag is true only when the
 * config asks for it, the key has a SharePlatform and the SDK check accepts that platform.
 */
package app.share2

import android.content.Context
import android.content.pm.PackageManager
import app.resources.AppStrings
import app.resources.DrawableIds
import app.share.api.SharePlatform

/** 解析可用的分享目标. */
object ShareTargetResolver {

    /**
     * Display data for each key. packageName is the app that must be installed, except for
     * qq_zone, which picks its own target.
     */
    private data class ChannelMetadata(
        val labelRes: Int,
        val iconRes: Int,
        val packageName: String,
    )

    /**
     * 解析当前可用渠道, 检查包名安装与 SDK 可用性.
     */
    fun resolveChannels(
        context: Context,
        configs: List<ShareChannelConfig>,
        isSdkAvailable: (SharePlatform) -> Boolean,
    ): List<AvailableShareChannel> {
        return resolveAllChannels(
            configs = configs,
            isPackageInstalled = { pkg -> isPackageInstalled(context, pkg) },
            isSdkAvailable = isSdkAvailable,
        )
    }

    /**
     * 批量解析配置为可用渠道列表.
     */
    fun resolveAllChannels(
        configs: List<ShareChannelConfig>,
        isPackageInstalled: (String) -> Boolean,
        isSdkAvailable: (SharePlatform) -> Boolean,
    ): List<AvailableShareChannel> {
        return configs.asSequence()
            .filter { it.enabled }
            .distinctBy { it.key }
            .mapNotNull { config ->
                buildChannel(
                    config = config,
                    isPackageInstalled = isPackageInstalled,
                    isSdkAvailable = isSdkAvailable,
                )
            }
            .toList()
    }

    private fun isPackageInstalled(context: Context, packageName: String): Boolean {
        val pm: PackageManager = context.packageManager
        // A package that is not found throws and counts as not installed, and an app that is
        // installed but disabled also counts as not installed.
        return runCatching { pm.getApplicationInfo(packageName, 0).enabled }.getOrDefault(false)
    }

    private fun buildChannel(
        config: ShareChannelConfig,
        isPackageInstalled: (String) -> Boolean,
        isSdkAvailable: (SharePlatform) -> Boolean,
    ): AvailableShareChannel? {
        // Aliases map to canonical keys, for example "twitter" to "x" and "moments" to
        // "weixin_moment".
        val normalizedKey = when (config.key) {
            "qzone" -> "qq_zone"
            "twitter" -> "x"
            "moments" -> "weixin_moment"
            else -> config.key
        }
        // Unknown keys return null, so that channel is dropped.
        val metadata = when (normalizedKey) {
            "weixin" -> ChannelMetadata(AppStrings.shareWeixin, DrawableIds.shareWeixin, "com.tencent.mm")
            "qq" -> ChannelMetadata(AppStrings.shareQq, DrawableIds.shareQq, "com.tencent.mobileqq")
            "qq_zone" -> ChannelMetadata(AppStrings.shareQqZone, DrawableIds.shareQqZone, "com.qzone")
            "weibo" -> ChannelMetadata(AppStrings.shareWeibo, DrawableIds.shareWeibo, "com.sina.weibo")
            "weixin_moment" -> ChannelMetadata(AppStrings.shareWeixinMoment, DrawableIds.shareWeixinMoment, "com.tencent.mm")
            "whatsapp" -> ChannelMetadata(AppStrings.shareWhatsapp, DrawableIds.shareWhatsapp, "com.whatsapp")
            "x" -> ChannelMetadata(AppStrings.shareX, DrawableIds.shareX, "com.twitter.android")
            "facebook" -> ChannelMetadata(AppStrings.shareFacebook, DrawableIds.shareFacebook, "com.facebook.katana")
            "reddit" -> ChannelMetadata(AppStrings.shareReddit, DrawableIds.shareReddit, "com.reddit.frontpage")
            "threads" -> ChannelMetadata(AppStrings.shareThreads, DrawableIds.shareThreads, "com.instagram.barcelona")
            else -> return null
        }
        // qq_zone prefers com.qzone and falls back to posting through com.tencent.mobileqq, and
        // the result is null when neither is installed.
        val target = if (normalizedKey == "qq_zone") {
            when {
                isPackageInstalled("com.qzone") -> ChannelTarget("com.qzone")
                isPackageInstalled("com.tencent.mobileqq") -> ChannelTarget("com.tencent.mobileqq")
                else -> null
            }
        } else {
            // Every other key targets its metadata package only when that package is installed, so
            // weixin and weixin_moment both need com.tencent.mm.
            ChannelTarget(metadata.packageName)
                .takeIf { isPackageInstalled(metadata.packageName) }
        } ?: return null
        val platform = normalizedKey.toPlatform()
        // Short-circuit evaluation calls isSdkAvailable only for keys with a platform and an sdk
        // flag. For example, "x" with sdk true still gets false, while "weixin" with sdk true gets
        // whatever the check returns.
        val usesSdk = config.usesSdk && platform != null && isSdkAvailable(platform)
        return AvailableShareChannel(
            key = normalizedKey,
            labelRes = metadata.labelRes,
            iconRes = metadata.iconRes,
            usesSdk = usesSdk,
            target = target,
        )
    }
}
