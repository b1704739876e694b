/*
 * Bundles a song with its playing flag and a Float progress value.
 */
package app.profile2

import app.home2.Song

internal data class AuthenticatedMinibarPresentation(
    val song: Song,
    val isPlaying: Boolean,
    val progress: Float,
)
