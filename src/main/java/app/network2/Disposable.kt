package app.network2

/** Handle that stops a watch; disposing more than once is harmless. */
fun interface Disposable {
    fun dispose()
}
