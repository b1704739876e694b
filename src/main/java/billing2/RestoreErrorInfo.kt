package billing2

/** Why a purchase restore failed: an error key and the error's message. */
data class RestoreErrorInfo(
    val code: String,
    val message: String,
)
