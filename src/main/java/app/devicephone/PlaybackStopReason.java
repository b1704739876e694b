/*
 * Reasons playback stops: a static image's time elapsed, the video ended, the media failed, a
 * watchdog or session timeout, or the owner was disposed.
 */
package app.devicephone;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum PlaybackStopReason {
    STATIC_ELAPSED,
    VIDEO_ENDED,
    MEDIA_FAILED,
    WATCHDOG_EXPIRED,
    SESSION_TIMEOUT,
    OWNER_DISPOSED;

    private static final EnumEntries<PlaybackStopReason> ENTRIES = EnumEntriesKt.enumEntries(values());
}
