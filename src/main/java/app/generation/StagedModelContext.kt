/*
 * Holds a load state with the offered model versions and the selected version id.
 */
package app.generation

import music.create.GenerationModelVersion

data class StagedModelContext(
    val state: LoadState,
    val versions: List<GenerationModelVersion>,
    val selectedId: String?,
)
