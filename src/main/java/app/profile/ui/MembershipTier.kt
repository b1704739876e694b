package app.profile.ui

/**
 * The membership tiers in pager page order (the page index is the ordinal). [key] is the tier
 * code the server uses for the tier.
 */
enum class MembershipTier(val key: String) {
    Standard("STANDARD"),
    Professional("PRO"),
    ;

    val code: String get() = key
}
