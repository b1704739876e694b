package app.download

import java.util.Locale

/** The label of the membership row: free for non-members, else the member's tier. */
internal object MembershipTierLabel {
    fun labelRes(isMember: Boolean, memberTier: String): Int = when {
        !isMember -> R.string.membership_tier_badge_free
        memberTier.trim().uppercase(Locale.ROOT) == "PRO" -> R.string.membership_tier_professional
        else -> R.string.membership_tier_standard
    }
}
