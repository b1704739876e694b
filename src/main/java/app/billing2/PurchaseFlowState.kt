package app.billing2

/** The steps a purchase passes through, in order; [IDLE] when no purchase runs. */
enum class PurchaseFlowState {
    IDLE,
    CHECKING_ELIGIBILITY,
    PRESENTING_STORE,
    CONFIRMING_SERVER,
    REFRESHING_ENTITLEMENT,
}
