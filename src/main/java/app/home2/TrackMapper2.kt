package app.home2

import feed.SongDetail

internal object TrackMapper2 {
    /**
     * sub gets the play-count label, not a time; the length goes in durationMs.
     */
    fun fromRemote(remote: SongDetail, index: Int, playCountLabel: String): Song {
        // userId wins over the author id when both are set; lyrics always start empty.
        return Song(
            id = index,
            title = remote.title,
            artist = remote.authorNickname,
            sub = playCountLabel,
            src = remote.authorNickname,
            lyrics = emptyList(),
            coverUrl = remote.coverUrl,
            audioUrl = remote.audioUrl,
            songId = remote.songId,
            durationMs = remote.durationMs,
            liked = remote.liked,
            likeCount = remote.likeCount,
            playCount = remote.playCount,
            prompt = remote.styleShort,
            feedSubtitle = remote.subtitle,
            userId = remote.userId ?: remote.authorId,
            ownerAvatarUrl = remote.authorAvatarUrl,
            shareCount = remote.shareCount,
            remixCount = remote.remixCount,
            reuseCount = remote.reuseCount,
            commentCount = remote.commentCount,
        )
    }
}
