/*
 * Three mappers build the app's Song from playlist, detail and player-track data. Each one sets
 * lyrics to empty and uses the artist name as both artist and src.
 */
package app.playback

import app.home2.Song
import app.playback2.PlaybackTrack
import community.PlaylistSong
import feed.SongDetail

/**
 * Maps authorId to userId and artistAvatarUrl to the owner avatar.
 */
fun PlaylistSong.fromSummary(id: Int, subtitle: String) = Song(
    id = id,
    title = title,
    artist = artist,
    sub = subtitle,
    src = artist,
    lyrics = emptyList(),
    coverUrl = coverUrl,
    audioUrl = audioUrl,
    songId = songId,
    durationMs = durationMs,
    liked = liked,
    likeCount = likeCount,
    userId = authorId,
    ownerAvatarUrl = artistAvatarUrl,
    playCount = playCount,
)

/**
 * authorNickname is the artist. commentCount is kept here. No owner avatar is set.
 */
fun SongDetail.fromDetail(id: Int, subtitle: String) = Song(
    id = id,
    title = title,
    artist = authorNickname,
    sub = subtitle,
    src = authorNickname,
    lyrics = emptyList(),
    coverUrl = coverUrl,
    audioUrl = audioUrl,
    songId = songId,
    durationMs = durationMs,
    liked = liked,
    likeCount = likeCount,
    commentCount = commentCount,
    userId = userId,
    playCount = playCount,
)

/**
 * The id is fixed at 0, and no like, count, user or avatar fields are passed.
 */
fun PlaybackTrack.fromTrack(subtitle: String) = Song(
    id = 0,
    title = title,
    artist = artist,
    sub = subtitle,
    src = artist,
    lyrics = emptyList(),
    coverUrl = coverUrl,
    audioUrl = audio.url,
    songId = trackId,
    durationMs = durationMs,
)
