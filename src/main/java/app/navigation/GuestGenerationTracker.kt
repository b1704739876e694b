package app.navigation

/**
 * Reports the first guest access of each shell generation once.
 *
 * A check only counts when the guest shell is enabled, the access mode is guest and
 * [generation] equals the exposed generation; later checks for the same generation
 * return false.
 */
class GuestGenerationTracker {
    /**
     * Entries are never removed and the set grows by one per reported generation.
     */
    private val guestGenerations = mutableSetOf<Int>()

    fun recordGuestAccess(
        guestShellEnabled: Boolean,
        accessMode: AccessLevel,
        generation: Int,
        exposedGeneration: Int,
    ): Boolean {
        if (!guestShellEnabled ||
            accessMode != AccessLevel.Guest ||
            generation != exposedGeneration
        ) {
            return false
        }

        // Set.add returns false for a generation already recorded, so each exposed generation
        // yields true at most once.
        return guestGenerations.add(exposedGeneration)
    }
}
