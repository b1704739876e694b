/*
 * Prefetches one song's profile data by id; songs without an id do nothing.
 */
package app.profile2

import app.AppServices
import app.home2.Song

private class LoadSongCoroutine(
    private val song: Song
) {
    suspend fun run() {
        song.songId?.let { songId -> AppServices.instance.profileRepository.prefetch(listOf(songId)) }
    }
}
