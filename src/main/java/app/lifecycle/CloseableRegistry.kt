/*
 * Holds AutoCloseables by key and closes each one that is replaced under the same key. After
 * clear, every closeable added is closed at once instead of being stored.
 */
package app.lifecycle

class CloseableRegistry {
    private val lock = Any()

    @Volatile
    private var isClosed = false
    private val keyToCloseable: MutableMap<String, AutoCloseable> = LinkedHashMap<String, AutoCloseable>()
    private val closeables: MutableSet<AutoCloseable> = LinkedHashSet<AutoCloseable>()

    /**
     * Checked exceptions are rethrown as RuntimeException, so one failing close in clear stops the
     * remaining closes.
     */
    private fun closeWithRuntimeException(closeable: AutoCloseable?) {
        if (closeable == null) return
        try {
            closeable.close()
        } catch (e: Exception) {
            throw java.lang.RuntimeException(e)
        }
    }

    fun addCloseable(key: String, closeable: AutoCloseable) {
        val oldCloseable: AutoCloseable?
        if (isClosed) {
            closeWithRuntimeException(closeable)
            return
        }
        synchronized(lock) {
            // Rechecks isClosed under the lock, so an add that races with clear still closes its
            // argument.
            oldCloseable = if (isClosed) closeable else keyToCloseable.put(key, closeable)
        }
        closeWithRuntimeException(oldCloseable)
    }

    fun clear() {
        if (isClosed) return
        // The flag is set before locking, so concurrent adds start closing immediately.
        isClosed = true
        synchronized(lock) {
            for (closeable in keyToCloseable.values) {
                closeWithRuntimeException(closeable)
            }
            for (closeable in closeables) {
                closeWithRuntimeException(closeable)
            }
            closeables.clear()
        }
    }

    fun getCloseable(key: String): AutoCloseable? {
        return synchronized(lock) { keyToCloseable.get(key) }
    }
}
