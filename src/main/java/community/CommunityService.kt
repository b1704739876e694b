/*
 * Declares the two report calls, one for a song and one for a comment, each returning a Result2 of
 * the report outcome.
 */
package community

import app.share.result.Result2

/**
 * Sends reports on songs and comments.
 */
interface CommunityService {
    suspend fun reportSong(
        songId: String,
        reasons: List<ReportSelection>,
        detail: String?,
    ): Result2<CommunityReportResult>

    /**
     * Same shape as reportSong: the chosen reasons are named selections, and the free-text detail
     * is otherText.
     */
    suspend fun reportComment(
        commentId: String,
        selections: List<ReportSelection>,
        otherText: String?,
    ): Result2<CommunityReportResult>
}
