package app.billing2

/** The cached credits balance: the amount of credits remaining. */
data class Balance(
    val remaining: Long,
)
