/*
 * Pairs an issue counter value with the owner it was issued for.
 */
package app.generation

data class CreateQuoteToken(
    val generation: Long,
    val ownerUserId: String?,
)
