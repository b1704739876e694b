package app.billing2

/** The supported payment channel codes. */
public fun supportedChannels(): Set<String> = setOf("ALIPAY", "APPLE")

/** Every channel is currently allowed. */
public fun isChannelAllowed(channel: String): Boolean = true

/** The wire code for a capability surface's channel. */
public fun InAppPurchaseCapabilities.channelCodeOf(): String = channel.toChannelCode()

/** The enum name of a capability surface's channel. */
public fun InAppPurchaseCapabilities.channelName(): String = channel.toString()

/** True when this capability surface selects the Apple in-app purchase channel. */
public fun InAppPurchaseCapabilities.isAppleIap(): Boolean = channel == PurchaseChannel.AppleIap

/** True when this receipt was created by the Apple in-app purchase channel. */
public fun PurchaseReceipt.isAppleIapOrder(): Boolean = channel == PurchaseChannel.AppleIap

/** Has no body in this build: always throws [NullPointerException]. */
public fun PaymentEvent.isUnimplemented(): Boolean = throw NullPointerException()

/** True when this confirmation defers a Google Play subscription change. */
public fun PurchaseConfirmation.isDeferredSubscriptionChange(): Boolean =
    channel == PurchaseChannel.GooglePlay &&
        purchaseAction == "CHANGE_SUBSCRIPTION" &&
        replacementMode == "DEFERRED"
