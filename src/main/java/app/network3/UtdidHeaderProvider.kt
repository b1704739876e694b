/*
 * Wraps another header provider, removes any X-utdid key in any letter case, and adds one from the
 * supplier, trimmed, unless it is blank.
 */
package app.network3

class UtdidHeaderProvider(
    private val delegate: HeaderProvider,
    private val utdidProvider: () -> String,
) : HeaderProvider {
    override fun headers(): Map<String, String> {
        val baseHeaders =
            delegate.headers()
                .filterKeys { !it.equals("X-utdid", ignoreCase = true) }
        val utdid = utdidProvider().trim()
        if (utdid.isEmpty()) {
            return baseHeaders
        }
        return baseHeaders + ("X-utdid" to utdid)
    }
}
