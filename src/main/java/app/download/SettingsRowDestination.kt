package app.download

/**
 * What a settings row opens. Each SettingsItem maps to the destination of the same name; EditProfile
 * is reached from the profile header, not from a row.
 */
enum class SettingsRowDestination {
    AccountManagement,
    EditProfile,
    OrderManagement,
    Membership,
    Prefetch,
    ClearCache,
    AudioWatermark,
    About,
    Privacy,
    UserAgreement,
    PersonalInfoCollection,
    ThirdPartySharing,
    ContactUs,
}
