/*
 * Sets a node's content description to the song's title; the grid cell remembers one instance per
 * song.
 */
package app.profile.ui

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import app.profile.MySong

internal class SongDescriptionSemantics(
    private val song: MySong,
) : Function1<SemanticsPropertyReceiver, Unit> {
    override fun invoke(semantics: SemanticsPropertyReceiver) {
        semantics.contentDescription = song.title
    }
}
