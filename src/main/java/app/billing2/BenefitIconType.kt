package app.billing2

/** Where a benefit icon comes from: a bundled drawable name or a remote image URL. */
enum class BenefitIconType {
    LOCAL,
    REMOTE,
}
