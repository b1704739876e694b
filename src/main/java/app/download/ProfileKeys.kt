package app.download

object ProfileKeys {
    /**
     * The revision is part of the key, so revision 4 gives "me:4".
     */
    fun accountKey(exposureRevision: Int): String = "me:$exposureRevision"

    // Moves to the next index when the value changed or a refresh is forced.
    fun advanceIndex(previous: String?, current: String?, index: Int, forceRefresh: Boolean): Int {
        return if (forceRefresh || previous != current) index + 1 else index
    }
}
