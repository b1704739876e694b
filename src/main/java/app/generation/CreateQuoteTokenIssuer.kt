/*
 * Issues tokens stamped with a rising counter and an owner id; a token is current only until the
 * next issue or advance, and only for that same owner.
 */
package app.generation

class CreateQuoteTokenIssuer {
    private var generation: Long = 0

    fun isCurrent(token: CreateQuoteToken, ownerUserId: String?): Boolean {
        return token.generation == generation && token.ownerUserId == ownerUserId
    }

    fun issue(ownerUserId: String?): CreateQuoteToken {
        generation += 1
        return CreateQuoteToken(
            generation = generation,
            ownerUserId = ownerUserId,
        )
    }

    /**
     * Invalidates every outstanding token without issuing a new one.
     */
    fun advance() {
        generation += 1
    }
}
