package billing

// Suspend block that captures a string and a list.
internal class SuspendListBlock(
    private val text: String,
    private val items: List<Any?>,
) : suspend () -> Any? {
    override suspend fun invoke(): Any? {
        throw NullPointerException()
    }
}
