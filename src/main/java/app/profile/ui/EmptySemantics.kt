/*
 * Sets no semantics property, so clearAndSetSemantics leaves the node with none.
 */
package app.profile.ui

import androidx.compose.ui.semantics.SemanticsPropertyReceiver

internal object EmptySemantics : Function1<SemanticsPropertyReceiver, Unit> {
    override fun invoke(semantics: SemanticsPropertyReceiver) = Unit
}
