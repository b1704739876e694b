/*
 * Holds a content id with the generation it was created at. Equality compares both.
 */
package app.explore

data class RecommendationProgrammaticTarget(
    val contentId: String,
    val generation: Long
)
