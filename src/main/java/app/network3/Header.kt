package app.network3

/** One HTTP header line, as the security service reads and adds them. */
data class Header(
    val name: String,
    val value: String,
)
