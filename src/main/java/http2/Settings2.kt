package http2

/** Peer settings for a connection. */
class Settings2 {
    private var presentFlags: Int = 0
    /**
     * Indexed by setting id, so only ids 0 to 9 can be stored. Bit id of presentFlags is set once
     * values[id] has been written.
     */
    private val values: IntArray = IntArray(10)

    /** Returns the number of settings in use. */
    fun size(): Int {
        // Counts distinct ids written. For example, setting ids 1 and 4 gives 2, and writing id 4
        // again still gives 2.
        return Integer.bitCount(presentFlags)
    }

    /**
     * Writes to the settings index [id] a [value].
     */
    operator fun set(
        id: Int,
        value: Int,
    ): Settings2 {
        // Out-of-range ids are dropped rather than rejected, so set never throws.
        if (id < 0 || id >= values.size) {
            return this // Discard unknown settings.
        }

        val bit = 1 shl id
        presentFlags = presentFlags or bit
        values[id] = value
        return this
    }

    /** Returns the value stored at [id], whether or not it is set. */
    operator fun get(id: Int): Int {
        // There is no presence check. An unset id reads 0, and an id outside 0 to 9 throws
        // ArrayIndexOutOfBoundsException.
        return values[id]
    }

    /** Returns the header table size, or -1 if it is not set. */
    fun getHeaderTableSize(): Int {
        return if (presentFlags and (1 shl 1) != 0) {
            values[1]
        } else {
            -1
        }
    }

    /** Returns the maximum concurrent streams. */
    fun getMaxConcurrentStreams(): Int {
        return if (presentFlags and (1 shl 4) != 0) {
            values[4]
        } else {
            Int.MAX_VALUE
        }
    }

    /** Returns the initial window size. */
    fun getInitialWindowSize(): Int {
        return if (presentFlags and (1 shl 7) != 0) {
            values[7]
        } else {
            65535
        }
    }

    /** Returns the max frame size, or [defaultValue] if it is not set. */
    fun getMaxFrameSize(defaultValue: Int): Int {
        return if (presentFlags and (1 shl 5) != 0) {
            values[5]
        } else {
            defaultValue
        }
    }

    /**
     * Only ids set in other are copied, overwriting ours. Ids unset in other keep their current
     * values.
     */
    fun merge(other: Settings2) {
        for (i in 0..<10) {
            if (other.isSet(i)) set(i, other[i])
        }
    }

    fun isSet(id: Int): Boolean {
        val bit = 1 shl id
        return presentFlags and bit != 0
    }

    companion object
}
