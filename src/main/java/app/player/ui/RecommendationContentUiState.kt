package app.player.ui

import app.home2.Song

/**
 * Immutable display state for one recommendation item. fromSong builds it from a Song plus author,
 * like state and counts supplied by the caller.
 */
data class RecommendationContentUiState(
    val contentId: String,
    val ownerUserId: String?,
    val title: String,
    val subtitle: String?,
    val author: String,
    val coverUrl: String?,
    val avatarUrl: String?,
    val liked: Boolean,
    val likeCount: Int?,
    val commentCount: Int?,
    val shareCount: Int?,
    val reuseCount: Int?,
) {
    companion object {
        fun fromSong(
            song: Song,
            subtitle: String?,
            ownerUserId: String?,
            author: String,
            authorAvatarUrl: String?,
            liked: Boolean,
            likeCount: Int?,
            commentCount: Int?,
            shareCount: Int?,
        ): RecommendationContentUiState {
            return RecommendationContentUiState(
                contentId = song.songId ?: "app-${song.id}",
                ownerUserId = ownerUserId,
                title = song.title,
                subtitle = subtitle,
                author = author,
                coverUrl = song.coverUrl,
                avatarUrl = authorAvatarUrl,
                liked = liked,
                likeCount = likeCount,
                commentCount = commentCount,
                shareCount = shareCount,
                reuseCount = song.remixCount ?: song.reuseCount
            )
        }
    }
}
