package app.comment.sheet

import app.share2.AvailableShareChannel

/**
 * One entry of the share sheet's action row: copy the link, share to a channel, or more options.
 */
internal sealed interface TaskStatus {
    data object CopyLink : TaskStatus

    data class Channel(val channel: AvailableShareChannel) : TaskStatus

    data object More : TaskStatus
}
