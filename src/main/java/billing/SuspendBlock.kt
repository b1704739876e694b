package billing

// Suspend block that captures two strings.
internal class SuspendBlock(
    private val text: String,
    private val extra: String,
) : suspend () -> Any? {
    override suspend fun invoke(): Any? {
        throw NullPointerException()
    }
}
