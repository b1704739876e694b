/*
 * Each field copies an R.string id; @JvmField makes it a static field Java reads without a getter.
 */
package app.resources

/**
 * String resource ids by name.
 */
object StringIds {
    @JvmField val me_name_default: Int = R.string.me_name_default
    @JvmField val membership_credits_bought: Int = R.string.membership_credits_bought
    @JvmField val membership_professional_cancel_title: Int = R.string.membership_professional_cancel_title
}
