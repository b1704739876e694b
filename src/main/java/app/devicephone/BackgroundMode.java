/*
 * Three background states: waiting for a session, a static image, or an intro video.
 */
package app.devicephone;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum BackgroundMode {

    WAITING_FOR_SESSION,
    STATIC_IMAGE,
    INTRO_VIDEO;

    private static final EnumEntries<BackgroundMode> ENTRIES = EnumEntriesKt.enumEntries(values());
}
