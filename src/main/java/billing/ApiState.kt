package billing

/**
 * A purchase API answer as the server envelope gives it: the success flag, the error code and
 * message, and the data.
 */
data class ApiState<out T>(
    val success: Boolean,
    val errorCode: String? = null,
    val errorMsg: String? = null,
    val data: T? = null,
) {
    /** The same answer with its data transformed; a missing data stays missing. */
    fun <R> map(transform: (T) -> R): ApiState<R> =
        ApiState(success, errorCode, errorMsg, data?.let(transform))
}
