/*
 * Tells whether a songs page is final, with no more pages and no cursor.
 */
package app.comments

import community.PlaylistSongsPage

internal fun PlaylistSongsPage.isEmptyResult(): Boolean =
    !hasMore && nextCursor.isNullOrBlank()
