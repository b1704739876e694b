package app.download

/** The account shown on the settings account row: the login id, or the user id when none is known. */
internal object UserInfoFormatter {
    fun build(loginId: String?, userId: String): String = loginId?.takeIf { it.isNotBlank() } ?: userId
}
