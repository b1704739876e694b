package app.alipay

/** The remote switches for Alipay billing: the channel as a whole, subscriptions and credits. */
internal data class AlipayFlags(
    val alipayEnabled: Boolean,
    val subscriptionsEnabled: Boolean,
    val creditsEnabled: Boolean,
)
