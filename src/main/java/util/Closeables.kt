package util

/** Closing helpers. */
object Closeables {
    /** Closes [closeable], swallowing what close throws; for teardown paths that must go on. */
    fun closeQuietly(closeable: AutoCloseable?) {
        try {
            closeable?.close()
        } catch (_: Exception) {
        }
    }
}
