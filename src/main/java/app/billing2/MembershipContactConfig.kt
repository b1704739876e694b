/*
 * Membership contact settings: an optional QR code image URL and a required group URL.
 */
package app.billing2

public data class MembershipContactConfig(
    val qrCodeImageUrl: String?,
    val groupUrl: String,
)
