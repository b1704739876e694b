package app.billing2

/** The store or payment provider a purchase goes through; wire codes in [toChannelCode]. */
enum class PurchaseChannel {
    Alipay,
    GooglePlay,
    AppleIap,
}
