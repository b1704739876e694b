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

/** Closes the batch management screen: clears the flag its start set (TabContent.onTabSelected). */
internal fun closeBatch(state: MutableState<Boolean>) {
    setSheetDismissed(state, false)
}
