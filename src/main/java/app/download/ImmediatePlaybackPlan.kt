/*
 * Holds a list of creation-result songs together with the index to start playback from.
 */
package app.download

import app.profile.CreationResultSong

internal data class ImmediatePlaybackPlan(val songs: List<CreationResultSong>, val startIndex: Int)
