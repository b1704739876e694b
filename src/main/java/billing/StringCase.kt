package billing

/** 去除首尾空白后按 Locale.ROOT 转为大写。 */
fun String.toUpperTrimmed(): String = trim().uppercase()
