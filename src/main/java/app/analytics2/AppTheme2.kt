package app.analytics2

/**
 * The results a template_select event may carry: the selection itself ("success", also the
 * default), a failed one, and a selection made from the create entry.
 */
internal object AppTheme2 {
    val validResults: Set<String> = setOf("success", "fail", "create_entry")
}
