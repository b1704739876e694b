package dialog

/**
 * Shared listener that text fields report their input to, by field key and text, before their own
 * handler runs; null when nothing observes input.
 */
object InputObserver {
    @Volatile
    var listener: ((key: String, text: String) -> Unit)? = null
}
