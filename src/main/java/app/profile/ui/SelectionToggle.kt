/*
 * Ignores the checked value and flips the song's selection through the model by id.
 */
package app.profile.ui

import app.profile.MySong
import app.profile.ProfileBatch

internal class SelectionToggle(
    private val model: ProfileBatch,
    private val song: MySong,
) : Function1<Boolean, Unit> {
    override fun invoke(checked: Boolean) { model.toggleSelection(song.songId) }
}
