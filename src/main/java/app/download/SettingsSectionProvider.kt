package app.download

/** The settings list, grouped into titled sections in display order. */
internal object SettingsSectionProvider {
    /**
     * With [includeComplianceLists] the about section also lists the personal information
     * collection and third-party sharing pages.
     */
    fun sections(includeComplianceLists: Boolean): List<SettingsSection> = listOf(
        SettingsSection(
            titleRes = R.string.settings_section_account,
            rows = listOf(SettingsItem.AccountManagement, SettingsItem.Membership, SettingsItem.OrderManagement),
        ),
        SettingsSection(
            titleRes = R.string.settings_section_general,
            rows = listOf(SettingsItem.ClearCache, SettingsItem.Prefetch, SettingsItem.AudioWatermark),
        ),
        SettingsSection(
            titleRes = R.string.settings_section_about,
            rows = buildList {
                add(SettingsItem.About)
                add(SettingsItem.Privacy)
                add(SettingsItem.UserAgreement)
                if (includeComplianceLists) {
                    add(SettingsItem.PersonalInfoCollection)
                    add(SettingsItem.ThirdPartySharing)
                }
                add(SettingsItem.ContactUs)
            },
        ),
    )
}
