package app.comments

import community.SelectionStore

/**
 * Both checks return false for a null store, state or target.
 */
internal object PanelSheetChecks {
    /** True when the store shows the "home_more" sheet, judged by the target's surface. */
    fun isHomeMoreSheet(store: SelectionStore?) =
            store?.uiState?.value?.target?.surface == "home_more"

    /** True when the store shows the comment sheet, judged by the target's surface. */
    fun isCommentSheet(store: SelectionStore?) = store?.uiState?.value?.target?.surface == "comment_sheet"
}
