/*
 * Carries a code with succeeded, failed and skipped counts, each defaulting to zero.
 */
package app.profile

data class ProfileBatchFeedback(
    val code: String,
    val succeeded: Int = 0,
    val failed: Int = 0,
    val skipped: Int = 0,
    val directory: String = "",
)
