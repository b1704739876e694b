package app.download

/**
 * One row of the settings list. The name matches the SettingsRowDestination the row opens, so the
 * screen maps a click with SettingsRowDestination.valueOf(item.name). About's title is formatted by
 * the screen itself; its titleRes is the plain fallback.
 */
enum class SettingsItem(
    private val title: Int,
    private val icon: Int,
    val showsChevron: Boolean,
) {
    AccountManagement(R.string.account_management_title, R.drawable.me_icon, true),
    Membership(R.string.settings_membership_center, R.drawable.subscription_icon, true),
    OrderManagement(R.string.order_management_title, R.drawable.ic_membership_manage, true),
    // Clearing runs in place, so the row shows the cache size and no chevron.
    ClearCache(R.string.settings_clear_cache, R.drawable.trash, false),
    Prefetch(R.string.settings_prefetch_sheet_title, R.drawable.download, true),
    AudioWatermark(R.string.audio_watermark_title, R.drawable.music, true),
    About(R.string.settings_about_title, R.drawable.app_icon, true),
    Privacy(R.string.settings_privacy, R.drawable.security_guard_primary, true),
    UserAgreement(R.string.settings_terms, R.drawable.agreement_checked, true),
    PersonalInfoCollection(R.string.settings_personal_info_collection, R.drawable.profile_info_image, true),
    ThirdPartySharing(R.string.settings_third_party_sharing, R.drawable.share, true),
    ContactUs(R.string.membership_contact, R.drawable.ic_membership_contact, true),
    ;

    fun titleRes(): Int = title

    fun iconRes(): Int = icon
}
