package app.download

import app.billing2.ContactConfigFactory
import app.billing2.MembershipContactConfig
import app.orange.RemoteConfig

/**
 * The membership community contact: the QR image and group link come from the remote config, and
 * ContactConfigFactory drops unusable links (the group link then falls back to its default).
 */
internal object MembershipContactProvider {
    fun config(): MembershipContactConfig = ContactConfigFactory().buildContactConfig(
        qrCodeImageUrl = RemoteConfig.getString("happyMusicAndroid", "membership_contact_qr_url", ""),
        groupUrl = RemoteConfig.getString("happyMusicAndroid", "membership_contact_group_url", ""),
    )
}
