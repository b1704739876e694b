package app.home2

import feed.SongDetail

internal object TrackMapper2 {
    /**
     * duration gets the play-count label, not a time; the length goes in durationMs.
     */
    fun fromRemote(remote: SongDetail, index: Int, playCountLabel: String): Song {
        // userId wins over ownerId when both are set; tags always start empty.
        return Song(
            index = index,
            title = remote.title,
            artist = remote.artist,
            duration = playCountLabel,
            rawArtist = remote.artist,
            tags = emptyList(),
            coverUrl = remote.coverUrl,
            audioUrl = remote.audioUrl,
            songId = remote.songId,
            durationMs = remote.durationMs,
            liked = remote.liked,
            likeCount = remote.likeCount,
            playCount = remote.playCount,
            prompt = remote.prompt,
            feedSubtitle = remote.feedSubtitle,
            ownerId = remote.userId ?: remote.ownerId,
            ownerAvatarUrl = remote.ownerAvatarUrl,
            shareCount = remote.shareCount,
            remixCount = remote.remixCount,
            reuseCount = remote.reuseCount,
            commentCount = remote.commentCount,
        )
    }
}
