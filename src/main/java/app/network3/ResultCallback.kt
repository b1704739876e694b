package app.network3

/** Receives a yes/no answer. */
fun interface ResultCallback {
    fun onResult(success: Boolean)
}
