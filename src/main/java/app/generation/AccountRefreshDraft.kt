/*
 * Immutable bundle of prompt, batch size, instrumental flag, source, optional source song, and
 * reference audio.
 */
package app.generation

import music.create.CreateReferenceAudio

data class AccountRefreshDraft(
    val prompt: String,
    val batchSize: Int,
    val instrumental: Boolean,
    val source: String,
    val sourceSongId: String?,
    val references: List<CreateReferenceAudio>,
)
