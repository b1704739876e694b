/*
 * Maps each purchase channel to a fixed uppercase code string, and the exhaustive when forces any
 * new channel to get one.
 */
package app.billing2

fun PurchaseChannel.toChannelCode(): String = when (this) {
    PurchaseChannel.Alipay -> "ALIPAY"
    PurchaseChannel.GooglePlay -> "GOOGLE_PLAY"
    PurchaseChannel.AppleIap -> "APPLE_IAP"
}
