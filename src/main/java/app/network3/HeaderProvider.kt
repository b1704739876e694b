package app.network3

/** Extra headers added to every request. */
fun interface HeaderProvider {
    fun headers(): Map<String, String>
}
