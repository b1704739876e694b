package app.recovery

/**
 * Outcome of one recovery action: the number of deleted paths, and the
 * messages of failed deletions in [errors].
 */
data class RecoveryActionOutcome(
    val deletedPathCount: Int,
    val errors: List<String>,
) {
    /**
     * Counts add and errors concatenate in order; empty() is the identity, so folds start from it.
     */
    operator fun plus(other: RecoveryActionOutcome): RecoveryActionOutcome = RecoveryActionOutcome(
        deletedPathCount = deletedPathCount + other.deletedPathCount,
        errors = errors + other.errors,
    )

    companion object {
        private val EMPTY: RecoveryActionOutcome = RecoveryActionOutcome(deletedPathCount = 0, errors = emptyList())

        @JvmStatic
        fun empty(): RecoveryActionOutcome = EMPTY
    }
}
