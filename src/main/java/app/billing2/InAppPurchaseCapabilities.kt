/*
 * Decides whether purchasing is allowed by checking in a fixed order: the shipped SDK, then the
 * remote channel switch, then each category's support and switch. availabilityFor calls
 * channelAvailability first and only looks at the category once the channel is Available, so a
 * channel-level reason always takes precedence over CategoryGateOff. Every unavailable result
 * carries the same fallbackMessage, and only the reason differs.
 */
package app.billing2

/**
 * 通用内购能力视图。
 *
 * - 外层 RC 渠道开关：[isChannelLiveByRemoteConfig]
 * - 中层 RC 类别开关：[isSubscriptionPurchaseLive] /
 *   [isCreditsPurchaseLive]
 * - 内层渠道能力：[supportsSubscriptions] / [supportsCreditsPacks]
 * - 不可用时的回退文案：[fallbackMessage]
 */
data class InAppPurchaseCapabilities(
    val channel: PurchaseChannel,
    val isChannelLiveByRemoteConfig: Boolean,
    val isSubscriptionPurchaseLive: Boolean,
    val isCreditsPurchaseLive: Boolean,
    val supportsCreditsPacks: Boolean,
    val supportsSubscriptions: Boolean,
    val fallbackMessage: String,
) {
    // 先判定渠道可用性，再按类别检查能力与开关。
    fun availabilityFor(category: PlanType, sdkShipped: Boolean): PurchaseAvailability {
        // The channel check also fails when neither category is open, so the category branches
        // below run only if at least one category passed.
        val channelAvailability = channelAvailability(sdkShipped)
        if (channelAvailability !is PurchaseAvailability.Available) return channelAvailability

        return when (category) {
            PlanType.MEMBERSHIP -> {
                // For example, if subscriptions are supported but their switch is off while
                // credits are fully open, the channel is Available but MEMBERSHIP still gets
                // CategoryGateOff.
                if (supportsSubscriptions && isSubscriptionPurchaseLive) {
                    channelAvailability
                } else {
                    PurchaseAvailability.UnavailableFallback(
                        reason = AvailabilityReason.CategoryGateOff,
                        message = fallbackMessage,
                    )
                }
            }
            PlanType.CREDITS -> {
                if (supportsCreditsPacks && isCreditsPurchaseLive) {
                    channelAvailability
                } else {
                    PurchaseAvailability.UnavailableFallback(
                        reason = AvailabilityReason.CategoryGateOff,
                        message = fallbackMessage,
                    )
                }
            }
        }
    }

    // 不分类别：SDK 与 RC 开关满足，且至少一个类别可购买时可用。
    fun channelAvailability(sdkShipped: Boolean): PurchaseAvailability {
        // The SDK is checked first, so it is reported as SdkNotShipped even when the remote
        // switches are also off.
        if (!sdkShipped) {
            return PurchaseAvailability.UnavailableFallback(
                reason = AvailabilityReason.SdkNotShipped,
                message = fallbackMessage,
            )
        }
        if (!isChannelLiveByRemoteConfig) {
            return PurchaseAvailability.UnavailableFallback(
                reason = AvailabilityReason.RemoteGateOff,
                message = fallbackMessage,
            )
        }
        // Support and switch must hold in the same category: a supported subscription with only
        // the credits switch live, and credits unsupported, yields CategoryGateOff.
        return if ((supportsSubscriptions && isSubscriptionPurchaseLive) || (supportsCreditsPacks && isCreditsPurchaseLive)) {
            PurchaseAvailability.Available(channel = channel)
        } else {
            PurchaseAvailability.UnavailableFallback(
                reason = AvailabilityReason.CategoryGateOff,
                message = fallbackMessage,
            )
        }
    }
}
