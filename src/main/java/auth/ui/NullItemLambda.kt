package auth.ui

/**
 * Provides a lambda that returns null as the default item content type.
 *
 * @see androidx.compose.foundation.lazy.LazyColumn
 */
object NullItemLambda : (Any) -> Any? {
    /**
     * Ignores its argument, so every item gets the same null content type.
     */
    override fun invoke(p1: Any): Any? = null
}
