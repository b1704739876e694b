/*
 * Restricts panel_name values to a fixed set, and validate throws IllegalArgumentException for
 * anything else.
 */
package app.analytics2

object PanelNames {
    private val VALID_PANEL_NAMES = setOf(
        "more_interation",
        "comment",
        "share",
        "playlist",
        "prompt",
        "song_folder",
        "creation_mode",
        "creation_quantity",
        "subscription_inapppurchase",
        "points_ledger",
        "points_topup",
        "download_format",
        "invoice_confirm"
    )

    /**
     * Matching is exact and case-sensitive with no trimming, so "share " is rejected.
     */
    fun validate(value: String) {
        require(value in VALID_PANEL_NAMES) { "Unsupported panel_name: $value" }
    }
}
