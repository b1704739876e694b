/*
 * Immutable card data for one generation task: a work, an optional generation, the song ids and
 * counts, and a status. takenDown copies work.takenDown unless it is passed in.
 */
package app.profile2

import app.profile.MySong
import music.create.MyGeneration
import music.create.TaskStatus

internal data class GenerationTaskCardModel(
    val id: String,
    val songCount: Int,
    val createdAtMs: Long,
    val songIds: Set<String>,
    val work: MySong,
    val generation: MyGeneration?,
    val completedSongCount: Int,
    val visualState: TaskStatus,
    val takenDown: Boolean = work.takenDown,
) {
    /**
     * Prints the Mine-prefixed name rather than the class name.
     */
    override fun toString(): String =
        "MineGenerationTaskCardModel(id=$id, songCount=$songCount, createdAtMs=$createdAtMs, songIds=$songIds" +
            ", work=$work, generation=$generation, completedSongCount=$completedSongCount, visualState=$visualState" +
            ", takenDown=$takenDown)"
}
