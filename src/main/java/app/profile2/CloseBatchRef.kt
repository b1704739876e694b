package app.profile2

import androidx.compose.runtime.MutableState

/**
 * Function object that calls closeBatch on the held state when invoked.
 */
internal class CloseBatchRef(private val state: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        closeBatch(state)
    }
}

/** Dismisses the batch management sheet: the shared sheet-dismissed flag becomes true. */
internal fun closeBatch(state: MutableState<Boolean>) {
    setSheetDismissed(state, true)
}
