package app.profile.ui

/** Billing period of a membership plan. */
enum class PlanDuration {
    MONTHLY,
    YEARLY,
}
